package shell.app.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Tracks which [ConnectivityManager] networks carry the caller's addresses.
 */
internal class Routes(context: Context) {

    private val cm = context.applicationContext
        .getSystemService(ConnectivityManager::class.java)

    /** Any VPN network. */
    private val vpn = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    /** Whether [addresses] all sit on [link]'s addresses. */
    private fun carries(link: LinkProperties, addresses: Set<InetAddress>): Boolean =
        link.linkAddresses.map { it.address }.containsAll(addresses)

    /** Whether [n] carries all of [addresses] right now. */
    fun carries(n: Network, addresses: Set<InetAddress>): Boolean =
        cm.getLinkProperties(n)?.let { carries(it, addresses) } ?: false

    /**
     * The first VPN network other than [stale] that carries all of [addresses], or null once
     * [ms] have passed. Unregisters as it returns.
     */
    @Throws(InterruptedException::class)
    fun carrying(addresses: Set<InetAddress>, stale: Network?, ms: Long): Network? {
        val hit = LinkedBlockingQueue<Network>()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                // Skipping stale stops a VPN that is being torn down, but still lists the same
                // addresses, from being picked again. An empty address set matches any VPN link.
                // The queue is unbounded, so offer never blocks the callback.
                if (network != stale && carries(linkProperties, addresses)) hit.offer(network)
            }
        }
        cm.registerNetworkCallback(vpn, cb)
        try {
            // Null on timeout. Later matches after the first are dropped along with the queue.
            return hit.poll(ms, TimeUnit.MILLISECONDS)
        } finally {
            // Runs on return, timeout or interrupt, so the callback never outlives the call.
            cm.unregisterNetworkCallback(cb)
        }
    }

    /**
     * Reports the best matching internet-capable, non-VPN network with its IPv4 addresses on
     * every change of its link properties, and null when it is lost. Callbacks run on the
     * main thread.
     */
    fun under(report: (Under?) -> Unit) {
        val operator = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                // A link with only IPv6 addresses reports an empty set, not null. Null only means
                // lost.
                val v4 = linkProperties.linkAddresses.map { it.address }
                    .filterIsInstance<Inet4Address>().toSet()
                report(Under(network, v4))
            }

            override fun onLost(network: Network) = report(null)
        }
        cm.registerBestMatchingNetworkCallback(
            operator,
            cb,
            Handler(Looper.getMainLooper()),
        )
    }

    /**
     * [lost] once [n] is gone. Returns a function that stops watching.
     */
    fun watch(n: Network, lost: () -> Unit): () -> Unit {
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                // The request matches every VPN network, so losses of any other network are
                // ignored.
                if (network == n) lost()
            }
        }
        cm.registerNetworkCallback(vpn, cb)
        // Unregistering a callback that is not registered throws, so runCatching lets the stop
        // function be called more than once.
        return { runCatching { cm.unregisterNetworkCallback(cb) } }
    }

    /** Waits up to [ms] until [n] has no link properties left. */
    @Throws(InterruptedException::class)
    fun gone(n: Network, ms: Long) {
        // nanoTime is monotonic, so wall-clock changes cannot stretch or cut the wait.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms)
        // Ends quietly either way, so a caller cannot tell a timeout from the network going. For
        // example, ms = 1000 checks about 20 times at 50 ms.
        while (cm.getLinkProperties(n) != null && System.nanoTime() < deadline) {
            Thread.sleep(GONE_POLL_MS)
        }
    }

    private companion object {
        const val GONE_POLL_MS = 50L
    }
}
