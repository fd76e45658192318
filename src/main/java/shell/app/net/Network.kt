package shell.app.net

import android.content.Context
import com.wireguard.android.backend.BackendException
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel.State
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import shell.app.Shell
import shell.app.web.PrivateAuthority
import shell.protocol.check.NetworkPlan
import shell.protocol.device.FileStateStore
import shell.protocol.json.Json
import shell.protocol.json.parseCanonical

/**
 * The app's VPN: raised from the stored plan, watched while it is routed,
 * and the sockets that ride it to the safe server and the control room.
 */
object Network {
    const val FILE = "network.json"

    /** Ports tried before settling for the best partial answer. */
    const val TRIES = 8
    /**
     * Listen ports are drawn from 20000 to 32767 inclusive, 12768 ports.
     */
    private val PORTS = 20_000..32_767

    /**
     * How long a freshly raised tunnel is polled for handshakes, and the
     * first and largest gaps between the polls.
     */
    const val ANSWER_MS = 2_000L
    private const val ANSWER_FIRST_MS = 50L
    private const val ANSWER_STEP_MS = 400L

    /** How long a tunnel taken down is given to end. */
    private const val ENDING_MS = 2_000L

    /** How old a peer's last handshake may be before the peer counts as silent. */
    private const val LIVE_MS = 180_000L

    /** How long a peer that did not answer is left alone before it is sought again. */
    const val RESEEK_MS = 15L * 60 * 1000

    /** How long to wait for the tunnel's network to appear, or to go. */
    const val ROUTED_MS = 10_000L

    /** How long to wait for the first report of the network underneath. */
    private const val UNDER_MS = 1_000L

    /**
     * Everything the app needs to reach every service: the VPN it tunnels
     * through, and the safe server at its address inside that tunnel.
     */
    class Planned(
        val tunnel: Tunnel.Plan,
        val safeHost: String,
        val safeAddress: InetAddress,
        val safePort: Int,
        /** The control room; null when there is none. */
        val roomAt: InetSocketAddress? = null,
    ) {
        val safeAt: InetSocketAddress get() = InetSocketAddress(safeAddress, safePort)
    }

    /** One building's plan, read from one document. */
    fun parse(plan: Json): Planned {
        val p = NetworkPlan.read(plan)
        return Planned(
            Tunnel.Plan(
                address = "${p.address}/32",
                safe = toPeer(p.safe, "${p.safe.address}/32"),
                hub = toPeer(p.hub, p.range),
            ),
            p.safeHost,
            InetAddress.getByAddress(p.safeHost, NetworkPlan.ipv4(p.safe.address)!!),
            p.safePort,
            InetSocketAddress(
                InetAddress.getByAddress(p.roomAddress, NetworkPlan.ipv4(p.roomAddress)!!),
                p.roomPort,
            ),
        )
    }

    private fun toPeer(p: NetworkPlan.Peer, allowed: String) =
        Tunnel.Peer(p.wg, p.endpoint, allowed)

    /** The plan on disk, read whole, or null when there is none. */
    fun planned(files: File): Planned? =
        File(files, FILE).takeIf(File::isFile)?.let { parse(parseCanonical(it.readBytes())) }

    fun writeWhole(file: File, bytes: ByteArray) {
        FileStateStore(file).write(bytes)
    }

    /** Set when the last start could not route the tunnel. */
    @Volatile private var unrouted = false

    /**
     * Whether what just failed failed for want of a route: a connect failure
     * while the last start found no route is reported as [NotRouted].
     */
    fun why(e: Throwable): Throwable =
        if (e !is NotRouted && e is Shell.NotConnected && unrouted)
            /**
             * The connect failure is kept as the cause of the NotRouted.
             */
            NotRouted().also { it.initCause(e) }
        else e

    /** A connect attempt that found no route, as such. */
    class NotRouted : Shell.NotConnected("the app's VPN is not connected")

    /** A peer the tunnel is routed to that has not handshaken since it was raised. */
    class Unanswered(peer: String) : Shell.NotConnected("$peer did not answer the app's tunnel")

    /** How much of the plan answered: the safe server, and the hub peers. */
    class Answered(val safe: Boolean, val hub: Boolean) {
        val all: Boolean get() = safe && hub
        /**
         * The safe server outranks the hub. Safe alone scores 2, hub alone scores 1, and both
         * together score 3.
         */
        val worth: Int get() = (if (safe) 2 else 0) + (if (hub) 1 else 0)
    }

    private enum class Peer { SAFE, HUB }

    /**
     * What a config puts in the tunnel, described so that two configs
     * compare equal exactly when the backend would be given the same thing.
     * The first peer is the safe server, the rest are the hub.
     */
    class Slotted private constructor(private val value: String, val addresses: Set<InetAddress>, val peers: List<Key>) {
        val safe: Key get() = peers.first()
        val hub: List<Key> get() = peers.drop(1)
        fun same(other: Slotted?): Boolean = other != null && value == other.value

        /** The hub counts as answered when every hub peer was seen, or, with no
         * hub peers at all, when the safe server was. */
        internal fun answered(seen: Set<Key>): Answered =
            Answered(seen.contains(safe), if (hub.isEmpty()) seen.contains(safe) else hub.all(seen::contains))

        companion object {
            // Interface fields are sorted, so their order does not change the description. Peers
            // keep their order because the first is taken as the safe server.
            fun of(config: Config) = Slotted(
                buildString {
                    with(config.`interface`) {
                        append("key ").append(keyPair.publicKey.toBase64())
                        append("\naddresses ").append(addresses.map(Any::toString).sorted())
                        append("\ndns ").append(dnsServers.map(InetAddress::getHostAddress).sorted())
                            .append(' ').append(dnsSearchDomains.sorted())
                        append("\napps ").append(includedApplications.sorted())
                            .append(" except ").append(excludedApplications.sorted())
                        append("\nport ").append(listenPort.orElse(null) as Int?).append(" mtu ").append(mtu.orElse(null) as Int?)
                    }
                    for (peer in config.peers)
                        append("\npeer ").append(peer.publicKey.toBase64()).append(" at ").append(peer.endpoint.orElse(null))
                            .append(" for ").append(peer.allowedIps.map(Any::toString).sorted())
                            .append(" keepalive ").append(peer.persistentKeepalive.orElse(null) as Int?)
                            .append(" psk ").append(peer.preSharedKey.isPresent)
                },
                config.`interface`.addresses.map { it.address }.toSet(),
                config.peers.map { it.publicKey },
            )
        }
    }

    @Volatile private var tunnel: Tunnel? = null

    /** What the tunnel routes, once it has been raised and routed. */
    @Volatile private var applied: Slotted? = null

    /** The network underneath that the last answers were heard over. */
    @Volatile private var answeredOver: Under? = null

    /** Whether each peer has handshaken since the matching time below. */
    @Volatile private var heard = false
    @Volatile private var hubHeard = false
    @Volatile private var safeSince = 0L
    @Volatile private var hubSince = 0L

    /** When each peer was last sought without answering; zero when it answered. */
    @Volatile private var safeSoughtAt = 0L
    @Volatile private var hubSoughtAt = 0L

    private val routeLock = Any()
    @Volatile private var routed: android.net.Network? = null

    /** The network a tunnel was last routed on, with what it carried, for the next bring-up. */
    @Volatile private var left: Left? = null

    private class Left(val network: android.net.Network, val addresses: Set<InetAddress>)
    @Volatile private var under: Under? = null
    private var underWatched = false

    /** Stops watching the routed network. */
    private var watch: (() -> Unit)? = null

    /**
     * Put [config] in the tunnel and route it, unless it is already there,
     * routed and answered. Throws [NotRouted] when no route came up.
     */
    @Synchronized
    fun slot(context: Context, config: Config, hub: Boolean = false) {
        // The backend holds the application context, so it does not keep an activity alive.
        val tunnel = Network.tunnel ?: Tunnel(GoBackend(context.applicationContext)).also { Network.tunnel = it }
        val slotted = Slotted.of(config)
        val routes = Routes(context)
        // The underlying-network callback is registered once. `underWatched` is read only inside
        // the synchronized `slot`.
        watchUnder(routes)
        settled()
        val routed = Network.routed
        // A hub that recently failed to answer is not waited for unless asked for.
        val hubResting = !hub && slotted.hub.isNotEmpty() && resting(hubSoughtAt)
        // Nothing is redone when the same config is up, routed on a network carrying its
        // addresses, and its peers answered, or the hub is resting.
        if (tunnel.state == State.UP && slotted.same(applied) &&
            routed != null && routes.carries(routed, slotted.addresses) && answeredNow(Peer.SAFE) &&
            (slotted.hub.isEmpty() || hubResting || answeredNow(Peer.HUB))
        ) return
        // The network underneath is taken before seeking, so `answeredOver` names the network the
        // answers were heard over.
        val under = underNow()
        val enough: (Answered) -> Boolean = { it.safe && (it.hub || hubResting) }
        val answered = seek(
            enough,
            { PORTS.random() },
            { bringUp(tunnel, routes, Tunnel.onPort(config, it), slotted) },
        ) { answered(tunnel, slotted, enough) }
        // Answers are recorded only while a route still exists. If the route was lost during the
        // search, the tunnel is taken down and NotRouted is thrown.
        synchronized(routeLock) {
            if (Network.routed != null) {
                heard = answered.safe
                hubHeard = answered.hub
                answeredOver = under
                val now = System.currentTimeMillis()
                safeSoughtAt = if (answered.safe) 0L else now
                if (!answered.hub && slotted.hub.isNotEmpty()) {
                    // A resting hub keeps its original sought time, so repeated slots do not
                    // stretch its rest.
                    if (!hubResting) hubSoughtAt = now
                } else {
                    hubSoughtAt = 0L
                }
                return
            }
        }
        runCatching { if (tunnel.state != State.DOWN) tunnel.down() }
        throw NotRouted()
    }

    /**
     * Raise the tunnel on up to [TRIES] random ports, stopping at the first
     * that answers [enough]; otherwise retry the port that answered best.
     */
    @Throws(NotRouted::class)
    internal fun seek(
        enough: (Answered) -> Boolean,
        port: () -> Int,
        bringUp: (Int) -> Boolean,
        answered: () -> Answered,
    ): Answered {
        val none = Answered(false, false)
        var last = none
        var best = 0
        var up = false
        var bestPort = 0
        // Each of up to TRIES random ports is raised and polled. The first port whose answer is
        // enough ends the search. Otherwise the best-scoring port is remembered, and on ties the
        // later port wins.
        for (attempt in 0 until TRIES) {
            val p = port()
            up = bringUp(p)
            last = if (up) answered() else none
            if (up && enough(last)) return last
            if (last.worth > 0 && last.worth >= best) {
                best = last.worth
                bestPort = p
            }
        }
        // The best port is retried, up to twice, only when it scored higher than the last try. For
        // example, worths 2, 0, 1 leave best = 2 on the first port and last = 1, so the first port
        // is raised again.
        if (best > last.worth) {
            for (attempt in 0 until 2) {
                up = bringUp(bestPort)
                if (up) return answered()
            }
        }
        // NotRouted is thrown only when the final bring-up failed. A tunnel that came up but went
        // unanswered is returned with its partial answer.
        if (!up) throw NotRouted()
        return last
    }

    /** Poll the handshakes, backing off, until every peer or [enough] answered, or time runs out. */
    private fun answered(t: Tunnel, wanted: Slotted, enough: (Answered) -> Boolean): Answered {
        // Polls back off from 50 ms, doubling up to 400 ms and never sleeping past the deadline.
        // Ignoring work time, that gives polls at about 50, 150, 350, 750, 1150, 1550, 1950 and
        // 2000 ms.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ANSWER_MS)
        val seen = LinkedHashSet<Key>()
        var step = ANSWER_FIRST_MS
        while (true) {
            val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
            if (remaining <= 0L) return wanted.answered(seen)
            Thread.sleep(minOf(step, remaining))
            // Handshakes accumulate across polls, so a peer seen once stays seen. A zero time
            // means the peer has never handshaken.
            seen += t.handshakes(wanted.peers).filterValues { it > 0L }.keys
            val answered = wanted.answered(seen)
            if (seen.containsAll(wanted.peers) || enough(answered)) return answered
            step = minOf(step * 2, ANSWER_STEP_MS)
        }
    }

    /**
     * A sought time in the future, as after the clock was set back, does not count as resting.
     */
    private fun resting(at: Long): Boolean =
        at > 0L && System.currentTimeMillis() - at in 0L until RESEEK_MS

    private fun answeredNow(peer: Peer): Boolean =
        (if (peer == Peer.SAFE) heard else hubHeard) || recheck(peer)

    /** Whether every key of [peer] has handshaken since it was last reset, recording it when so. */
    @Synchronized
    private fun recheck(peer: Peer): Boolean {
        val tunnel = Network.tunnel ?: return false
        val applied = Network.applied ?: return false
        val keys = if (peer == Peer.SAFE) listOf(applied.safe) else applied.hub
        if (tunnel.state != State.UP || keys.isEmpty()) return false
        val since = if (peer == Peer.SAFE) safeSince else hubSince
        val handshakes = tunnel.handshakes(keys)
        // A missing handshake counts as zero. It therefore fails any nonzero `since`, and only
        // handshakes at or after the last reset count.
        if (keys.any { (handshakes[it] ?: 0L) < since }) return false
        synchronized(routeLock) {
            // The answer is recorded only if no bring-up, loss or reset ran while the handshakes
            // were read. Otherwise a stale answer would overwrite fresh state.
            if (Network.applied !== applied || routed == null ||
                since != (if (peer == Peer.SAFE) safeSince else hubSince)
            ) return false
            if (peer == Peer.SAFE) {
                heard = true
                safeSoughtAt = 0L
            } else {
                hubHeard = true
                hubSoughtAt = 0L
            }
        }
        return true
    }

    private fun watchUnder(routes: Routes) {
        if (underWatched) return
        routes.under { under = it }
        underWatched = true
    }

    /** The network underneath, waiting briefly for its first report. */
    private fun underNow(): Under? {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(UNDER_MS)
        while (under == null && System.nanoTime() < deadline) Thread.sleep(50L)
        return under
    }

    /** Forget what was heard once the network underneath has changed since. */
    private fun settled() {
        synchronized(routeLock) {
            // When the network underneath changed, earlier handshakes prove nothing. Clearing
            // `heard` and moving `since` to now makes peers answer again over the new network.
            if (applied != null && under != answeredOver) {
                val now = System.currentTimeMillis()
                heard = false; hubHeard = false
                safeSince = now; hubSince = now
                safeSoughtAt = 0L; hubSoughtAt = 0L
                answeredOver = under
            }
        }
    }

    /** A socket to [peer] went quiet: forget that the peer answered if its handshake is stale. */
    @Synchronized
    private fun silent(peer: Peer, n: android.net.Network) {
        // Only a socket on the currently routed network may mark its peer silent.
        if (routed !== n) return
        val tunnel = Network.tunnel ?: return
        val applied = Network.applied ?: return
        val keys = if (peer == Peer.SAFE) listOf(applied.safe) else applied.hub
        val handshakes = tunnel.handshakes(keys)
        val now = System.currentTimeMillis()
        // The peer is forgotten only when some handshake is older than LIVE_MS (3 minutes). A
        // quiet socket on a live handshake keeps the answer.
        if (keys.any { now - (handshakes[it] ?: 0L) > LIVE_MS }) {
            synchronized(routeLock) {
                if (routed === n) {
                    if (peer == Peer.SAFE) {
                        heard = false
                        safeSince = now
                    } else {
                        hubHeard = false
                        hubSince = now
                    }
                }
            }
        }
    }

    /**
     * Take the tunnel down and raise it with [config], routing it when its
     * network comes up. False when it did not come up but may on another try.
     */
    private fun bringUp(t: Tunnel, routes: Routes, config: Config, wanted: Slotted): Boolean {
        // Unrouting first stops sockets being handed out on the old tunnel while it is replaced.
        unroute()
        applied = null
        val before = left
        try {
            if (t.state != State.DOWN) t.down()
            // The old tunnel's network is waited out before raising again, so `carrying` below
            // does not find the network that is going.
            if (before != null) routes.gone(before.network, ROUTED_MS)
            t.ended(ENDING_MS)
            // The time is taken before `up`, so handshakes made while the tunnel rises still count
            // as answers.
            val upAt = System.currentTimeMillis()
            t.up(config)
            // The previous network is passed only when it carried the same addresses.
            val previous = before?.takeIf { it.addresses == wanted.addresses }?.network
            val network = routes.carrying(wanted.addresses, previous, ROUTED_MS) ?: throw NotRouted()
            if (t.state == State.UP) {
                route(routes, network, wanted, upAt)
                return true
            }
            // The network appeared but the tunnel is not UP. It is recorded so the next try waits
            // for it to go.
            synchronized(routeLock) { left = Left(network, wanted.addresses) }
            return false
        } catch (e: NotRouted) {
            val wasUp = t.state == State.UP
            applied = null
            runCatching { if (t.state != State.DOWN) t.down() }
            // A route failure on a tunnel that was UP is rethrown. A tunnel that never came up
            // returns false, so another port is tried.
            if (wasUp) throw e
            return false
        } catch (e: Exception) {
            applied = null
            runCatching { if (t.state != State.DOWN) t.down() }
            // Refused VPN consent ends the search as NotRouted. A Go activation error returns
            // false for another port, and any other failure propagates.
            if (e is BackendException && e.reason == BackendException.Reason.VPN_NOT_AUTHORIZED)
                throw NotRouted().also { it.initCause(e) }
            if (e !is BackendException || e.reason != BackendException.Reason.GO_ACTIVATION_ERROR_CODE) throw e
            return false
        }
    }

    /** Route over [n], watching it until it is lost. */
    @Throws(NotRouted::class)
    private fun route(routes: Routes, n: android.net.Network, wanted: Slotted, upAt: Long) {
        synchronized(routeLock) {
            // The route and its watch are set before the address check, so a loss in between is
            // seen by `lost`.
            routed = n
            watch = routes.watch(n) { lost(n) }
        }
        if (!routes.carries(n, wanted.addresses)) {
            // `applied` is null here, so the wanted addresses are passed to keep the left network
            // matching the next bring-up.
            unroute(wanted.addresses)
            throw NotRouted()
        }
        published(n, wanted, upAt)
    }

    @Throws(NotRouted::class)
    private fun published(n: android.net.Network, wanted: Slotted, upAt: Long) {
        synchronized(routeLock) {
            // The network was lost after routing, so it is not published.
            if (routed !== n) throw NotRouted()
            applied = wanted
            heard = false; hubHeard = false
            safeSince = upAt; hubSince = upAt
            left = null
        }
    }

    private fun unroute(addresses: Set<InetAddress>? = applied?.addresses) {
        synchronized(routeLock) {
            watch?.invoke(); watch = null
            heard = false; hubHeard = false
            // The network is kept as `left` so the next bring-up waits for it to go and can reuse
            // it.
            routed?.let { left = Left(it, addresses ?: emptySet()) }
            routed = null
        }
    }

    private fun lost(n: android.net.Network) {
        synchronized(routeLock) {
            if (routed != n) return
            watch?.invoke(); watch = null
            left = Left(n, applied?.addresses ?: emptySet())
            routed = null; applied = null
            heard = false; hubHeard = false
            // The route is gone, so the connector and relay are dropped. The next `ensure` or
            // `start` then rebuilds them.
            Shell.connect = null
            Shell.relay = null
        }
    }

    fun socket(): Socket = bound(network(null), Socket())

    /** The routed network, checking that [peer] answered when one is given. */
    private fun network(peer: Peer?): android.net.Network {
        if (peer != null) {
            // The answer is refreshed before checking, since `heard` may have been reset by a
            // change of network or a silent socket.
            settled()
            answeredNow(peer)
        }
        synchronized(routeLock) {
            val routed = routed
            if (routed == null) {
                Shell.connect = null
                Shell.relay = null
                throw NotRouted()
            }
            if (peer == Peer.SAFE && !heard) throw Unanswered("the safe server")
            if (peer == Peer.HUB && !hubHeard) throw Unanswered("the control room")
            return routed
        }
    }

    private fun bound(n: android.net.Network, s: Socket): Socket {
        try {
            n.bindSocket(s)
            return s
        } catch (e: Exception) {
            s.close()
            // A socket that cannot bind to the network is taken as the network being lost.
            lost(n)
            throw NotRouted().also { it.initCause(e) }
        }
    }

    fun safeSocket(): Socket {
        val network = network(Peer.SAFE)
        return bound(network, Watched { silent(Peer.SAFE, network) })
    }

    fun hubSocket(): Socket {
        val network = network(Peer.HUB)
        return bound(network, Watched { silent(Peer.HUB, network) })
    }

    fun <T> round(
        locked: Boolean,
        consented: () -> Boolean,
        connected: () -> Boolean,
        start: () -> Unit,
        round: (Boolean) -> T,
    ): T {
        if (!consented()) throw NotRouted()
        if (!connected()) start()
        return round(locked)
    }

    /** True when no plan is stored, or the VPN needs no further consent. */
    fun consented(context: Context): Boolean =
        planned(context.filesDir) == null || Tunnel.consent(context) == null

    /** Runs [fetch] and returns what went wrong, or null when nothing did. */
    fun told(fetch: () -> Unit): Throwable? =
        try {
            fetch()
            // A fetch that returned without a connector, after the last start found no route, is
            // reported as NotRouted.
            if (Shell.connect == null && unrouted) NotRouted() else null
        } catch (e: Exception) {
            why(e)
        }

    /** Start unless already connected with the wanted peers answering. */
    fun ensure(context: Context, hub: Boolean = false) {
        settled()
        val applied = applied
        if (Shell.connect != null && applied != null && answeredNow(Peer.SAFE) &&
            (!hub || applied.hub.isEmpty() || answeredNow(Peer.HUB))
        ) return
        start(context, hub)
    }

    fun hubUnanswered(): Boolean {
        val hub = applied?.hub
        return hub != null && hub.isNotEmpty() && !hubHeard
    }

    /** Whether every peer either answered or is resting after failing to. */
    fun whole(): Boolean {
        settled()
        val applied = applied ?: return false
        return (resting(safeSoughtAt) || answeredNow(Peer.SAFE)) &&
            (applied.hub.isEmpty() || resting(hubSoughtAt) || answeredNow(Peer.HUB))
    }

    fun start(context: Context, hub: Boolean = false): Boolean {
        val files = context.filesDir
        val p = planned(files) ?: return false
        if (Tunnel.consent(context) != null) return false

        // `unrouted` is set only for NotRouted. Other connect failures leave it as it was, so
        // `why` and `told` report accordingly.
        val routed = try {
            slot(context, Tunnel.config(Tunnel.key(files, Shell.keys), p.tunnel, context.packageName), hub)
            Network.routed ?: throw NotRouted()
        } catch (e: NotRouted) {
            unrouted = true
            return false
        } catch (e: Shell.NotConnected) {
            return false
        }
        unrouted = false
        // A stored authority is used first. Only without one is the safe server's authority taken
        // on first contact.
        val trust = PrivateAuthority.pinned(files)
            ?: firstAuthority(files, p)
            ?: return false
        // The route may have been lost while the authority was fetched.
        synchronized(routeLock) {
            // Fetching the authority runs outside any lock, so the route is checked to still be
            // the same one before publishing the connector.
            if (Network.routed === routed) {
                Shell.connect = { SafeClient(trust, p.safeHost, p.safeAt).connect() }
                Shell.relay = p.roomAt?.let { Mailbox(trust, it) }
                return true
            }
            unrouted = true
        }
        return false
    }

    /** Take the safe server's authority on first contact and store it; null when that fails. */
    private fun firstAuthority(files: File, p: Planned): X509Certificate? =
        try {
            val certificate = FirstAuthority.take(p.safeHost, p.safeAt)
            writeWhole(File(files, "authority.der"), certificate.encoded)
            certificate
        } catch (e: Exception) {
            null
        }

    @Synchronized
    fun stop() {
        Shell.connect = null
        Shell.relay = null
        unroute()
        applied = null
        // The tunnel is dropped after going down, so the next slot makes a new one.
        tunnel?.let { if (it.state != State.DOWN) it.down() }
        tunnel = null
    }
}
