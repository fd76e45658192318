// Stand-in for WireGuard's GoBackend (VPN stand-in, see README): a Robolectric shadow that raises
// and drops the tunnel without native code. Up registers a VPN network carrying the interface's
// addresses with Robolectric's ConnectivityManager and tells the callbacks that ask for VPN
// networks, as Android does, also those registered after; down removes it. Each peer's latest
// handshake is the time the tunnel came up. The tunnel's addresses are reached on this machine
// through the app's tunnel-host setting.
package shell.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var tunnel: Tunnel? = null
    private var up: Up? = null

    private class Up(val network: Network, val link: LinkProperties, val peers: List<Key>, val at: Long)

    @Implementation
    protected fun __constructor__(context: Context) {}

    @Implementation
    protected fun getState(t: Tunnel): Tunnel.State = if (tunnel === t && up != null) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    protected fun getRunningTunnelNames(): Set<String> = listOfNotNull(tunnel?.takeIf { up != null }?.name).toSet()

    /**
     * Each call raises the tunnel without checking for a VPN permission and starts no VPN service,
     * unlike WireGuard's GoBackend, which throws a BackendException when the app holds no VPN
     * grant. It also always drops and re-raises, even when the same tunnel is already up with the
     * same config, where GoBackend returns at once.
     */
    @Implementation
    protected fun setState(t: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val wanted = if (state == Tunnel.State.TOGGLE) (if (getState(t) == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP) else state
        up?.let { drop(it) }
        up = null
        tunnel?.onStateChange(Tunnel.State.DOWN)
        if (wanted == Tunnel.State.UP) {
            val c = config ?: throw IllegalArgumentException("no config")
            val link = LinkProperties().apply {
                interfaceName = t.name
                c.`interface`.addresses.forEach { addLinkAddress(LinkAddress(it.address, it.mask)) }
            }
            val raised = Up(ShadowNetwork.newInstance(nextNetId++), link, c.peers.map { it.publicKey }, System.currentTimeMillis())
            raise(raised)
            up = raised
            tunnel = t
        }
        t.onStateChange(wanted)
        return wanted
    }

    @Implementation
    protected fun getStatistics(t: Tunnel): Statistics {
        val stats = Statistics::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val add = Statistics::class.java.getDeclaredMethod("add", Key::class.java, Long::class.java, Long::class.java, Long::class.java)
            .apply { isAccessible = true }
        // Every peer reports zero bytes received and sent, unlike GoBackend, which reads these
        // counters from the running tunnel.
        up?.takeIf { tunnel === t }?.let { u -> u.peers.forEach { add.invoke(stats, it, 0L, 0L, u.at) } }
        return stats
    }

    private fun manager(): ShadowConnectivityManager =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))

    private fun raise(u: Up) {
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        }
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED)
        manager().addNetwork(u.network, info)
        manager().setLinkProperties(u.network, u.link)
        manager().setNetworkCapabilities(u.network, caps)
        Announcer.raised(u.network, u.link)
    }

    private fun drop(u: Up) {
        Announcer.dropped(u.network)
        manager().setLinkProperties(u.network, null)
        manager().removeNetwork(u.network)
    }

    /** Tells each callback that asks for VPN networks of the VPN network up, once, as Android does on registering. */
    private object Announcer {
        private var network: Network? = null
        private var link: LinkProperties? = null
        private val told = mutableSetOf<ConnectivityManager.NetworkCallback>()

        init {
            Thread({
                while (true) {
                    Thread.sleep(10)
                    synchronized(this) { tell() }
                }
            }, "vpn-stand-in").apply { isDaemon = true }.start()
        }

        @Synchronized fun raised(n: Network, l: LinkProperties) {
            network = n; link = l; told.clear(); tell()
        }

        @Synchronized fun dropped(n: Network) {
            val gone = told.toList()
            network = null; link = null; told.clear()
            gone.forEach { it.onLost(n) }
        }

        private fun tell() {
            val n = network ?: return
            val l = link ?: return
            for (cb in vpnCallbacks()) if (told.add(cb)) {
                cb.onAvailable(n)
                cb.onLinkPropertiesChanged(n, l)
            }
        }

        /** The registered callbacks whose request asks for a VPN network. */
        private fun vpnCallbacks(): List<ConnectivityManager.NetworkCallback> {
            val field = ShadowConnectivityManager::class.java.getDeclaredField("networkCallbacks").apply { isAccessible = true }
            val map = (field.get(null) as Map<*, *>).toMap()
            return map.mapNotNull { (cb, reg) ->
                val request = reg?.javaClass?.getDeclaredField("request")?.apply { isAccessible = true }?.get(reg) as? NetworkRequest
                (cb as? ConnectivityManager.NetworkCallback)?.takeIf { request?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true }
            }
        }
    }

    companion object {
        private var nextNetId = 100
    }
}
