package shell.app.net

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel.State
import com.wireguard.config.Config
import com.wireguard.config.Interface
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.File
import java.lang.reflect.Field
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import shell.app.keys.DeviceKeys

/**
 * The WireGuard tunnel named "bridge", brought up and down through [GoBackend]. Only one app is routed
 * through it, to a safe peer and, when the plan has one, a hub peer.
 */
class Tunnel(private val backend: GoBackend) : com.wireguard.android.backend.Tunnel {

    // Set both by the backend's callback and by the result of each setState call.
    @Volatile
    var state: State = State.DOWN
        private set

    override fun getName() = "bridge"

    override fun onStateChange(newState: State) {
        state = newState
    }

    /**
     * Polls the backend's vpnService future for up to [ms]; returns at once when the field is unknown,
     * the future is missing, or it is not yet done.
     */
    fun ended(ms: Long) {
        val ending = SERVICE ?: return
        val stop = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ms)
        while (System.nanoTime() < stop) {
            // Reading with a null receiver treats the field as static; any failure, or a value
            // that is not a Future, counts as missing.
            val task = runCatching { ending.get(null) as? Future<*> }.getOrNull()
            if (task == null || !task.isDone) return
            Thread.sleep(ENDING_POLL_MS)
        }
    }

    fun up(config: Config) {
        // The state returned by setState replaces whatever the callback last stored.
        state = backend.setState(this, State.UP, config)
    }

    fun down() {
        state = backend.setState(this, State.DOWN, null)
    }

    /**
     * The latest handshake time of each peer in [keys], read on the main thread. Peers without
     * statistics, and every peer when the reading fails to arrive in time, count as 0.
     */
    fun handshakes(keys: List<Key>): Map<Key, Long> {
        val reading = Reading {
            val statistics = runCatching { backend.getStatistics(this@Tunnel) }.getOrNull()
            keys.associateWith { k -> statistics?.peer(k)?.latestHandshakeEpochMillis ?: 0L }
        }
        // On the main thread the reading runs in place, since posting it and then waiting would
        // block the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) reading.run() else main.post(reading)
        // A reading that does not arrive within READ_MS reports 0 for every requested key.
        return reading.result(READ_MS) ?: keys.associateWith { 0L }
    }

    class Peer(val key: ByteArray, val endpoint: String, val allowedIps: String)

    class Plan(val address: String, val safe: Peer, val hub: Peer?)

    companion object {
        const val KEY_FILE = "wireguard.key"

        /** Persistent keepalive of every peer, in seconds. */
        private const val KEEPALIVE_S = 25

        /** How long [handshakes] waits for a reading. */
        private const val READ_MS = 1000L

        /** The pause between checks in [ended]. */
        private const val ENDING_POLL_MS = 20L

        /** Handler on the main thread, where readings are posted from other threads. */
        private val main by lazy { Handler(Looper.getMainLooper()) }

        /** GoBackend's private vpnService field, or null when the backend has no such field. */
        internal val SERVICE: Field? = runCatching {
            // The field is private, so access must be opened before it can be read; a missing
            // field leaves SERVICE null.
            GoBackend::class.java.getDeclaredField("vpnService").apply { isAccessible = true }
        }.getOrNull()

        fun newKey(): ByteArray = KeyPair().privateKey.bytes

        /**
         * The public key is derived from the private key, so only the private key needs storing.
         */
        fun publicOf(privateKey: ByteArray): ByteArray = KeyPair(Key.fromBytes(privateKey)).publicKey.bytes

        private fun peer(p: Peer) = com.wireguard.config.Peer.Builder()
            .setPublicKey(Key.fromBytes(p.key))
            .parseEndpoint(p.endpoint)
            .parseAllowedIPs(p.allowedIps)
            .setPersistentKeepalive(KEEPALIVE_S)
            .build()

        /** Only [app] is routed through the tunnel. */
        fun config(privateKey: ByteArray, plan: Plan, app: String): Config {
            val config = Config.Builder()
                .setInterface(
                    Interface.Builder()
                        .setKeyPair(KeyPair(Key.fromBytes(privateKey)))
                        .parseAddresses(plan.address)
                        .includeApplication(app)
                        .build()
                )
                .addPeer(peer(plan.safe))
            // The hub peer is added after the safe peer, and only when the plan has one.
            plan.hub?.let { config.addPeer(peer(it)) }
            return config.build()
        }

        /** A copy of [config] whose interface listens on [port]. */
        fun onPort(config: Config, port: Int): Config {
            val previous = config.getInterface()
            val re = Interface.Builder()
                .setKeyPair(previous.getKeyPair())
                .addAddresses(previous.getAddresses())
                .addDnsServers(previous.getDnsServers())
                .addDnsSearchDomains(previous.getDnsSearchDomains())
                .includeApplications(previous.getIncludedApplications())
                .excludeApplications(previous.getExcludedApplications())
                .setListenPort(port)
            // MTU is optional, so it is set only when the old interface had one.
            previous.getMtu().ifPresent { re.setMtu(it) }
            // Peers are carried over unchanged; only the listen port differs from the input.
            return Config.Builder().setInterface(re.build()).addPeers(config.getPeers()).build()
        }

        /**
         * The WireGuard private key kept in [KEY_FILE] under [files], wrapped by [keys]; a new one is
         * made and stored when the file is missing.
         */
        fun key(files: File, keys: DeviceKeys): ByteArray {
            val file = File(files, KEY_FILE)
            if (file.isFile) return keys.unwrapWireGuard(file.readBytes())
            val raw = newKey()
            // The wrapped key is stored before the raw key is returned, so later calls unwrap the
            // same key.
            file.writeBytes(keys.wrapWireGuard(raw))
            return raw
        }

        /** The intent asking the user for VPN permission, or null when it is already granted. */
        fun consent(context: Context): Intent? = VpnService.prepare(context)
    }
}
