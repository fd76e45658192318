package shell.app.keys

import java.io.Closeable

import shell.app.net.Network
import shell.app.net.RecoveryLink
import shell.protocol.check.CheckError
import shell.protocol.device.DeviceState
import shell.protocol.device.RecoveryFetch
import shell.protocol.device.Refused
import shell.protocol.device.Transport
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.obj
import shell.protocol.make.RoundKey
import shell.protocol.wire.Reply
import shell.protocol.wire.ServerRefused

/**
 * Carries a held key recovery forward one lap at a time: resending it when nothing is held yet, following its
 * window's status, fetching the device's listing, and taking the recovery statement.
 */
class RecoveryFollow(
    /** The recovery state held on the phone. */
    private val waits: RecoveryWaits,
    /** How the recovery front is reached. */
    private val link: RecoveryLink,
    /** What the peer blob is opened with. */
    private val wrap: PeerWrap,
    /** This visit's own round key. */
    private val round: () -> RoundKey,
    /** The blob handed to the listing; zeroed once the listing is done. */
    private val wg: () -> ByteArray,
    /** The trusted device state, if one is already held. */
    private val state: () -> DeviceState?,
    /** Given the canonical bytes of the network once a listing lands. */
    private val plan: (ByteArray) -> Unit,
    /** Given the freshly listed device state. */
    private val listed: (DeviceState) -> Unit,
    /** The connection the statement is fetched over; closed after use when it can be. */
    private val connection: () -> Transport,
    private val now: () -> Long,
) {

    /** Whether an outcome still leaves a recovery to follow. */
    fun pending(o: Outcome): Boolean = when (o) {
        is Outcome.Pending, is Outcome.Waiting, is Outcome.Unlisted, is Outcome.Unsigned -> true
        else -> false
    }

    /** What one lap of following a recovery finds. */
    sealed interface Outcome {
        /** Whether the front could not be reached at all. */
        val unrouted: Boolean
            get() = false

        /** Resending was refused by the front: [code] is the front's own, [check] the reason it gave. */
        class StartRefused(val code: String, val check: String) : Outcome

        /** Resending failed before any window was opened — by name ([check]) or unreached ([unrouted]). */
        class Pending(val check: String?, override val unrouted: Boolean = false) : Outcome

        /**
         * A window is open. [answered] says whether the front answered this lap, [check] why not when it gave a
         * reason, and [unrouted] when the front could not be reached at all. [followable] is false when no peer blob
         * could be opened for the window.
         */
        class Waiting(
            val wait: RecoveryWait,
            val answered: Boolean,
            val check: String? = null,
            val followable: Boolean = true,
            override val unrouted: Boolean = false,
        ) : Outcome

        /** No statement was taken yet — by name ([check]) or because nothing answered at all ([unrouted]). */
        class Unsigned(val wait: RecoveryWait, val check: String?, override val unrouted: Boolean = false) : Outcome

        /** No listing was produced — by name ([check]) or because nothing answered at all ([unrouted]). */
        class Unlisted(val wait: RecoveryWait, val check: String?, override val unrouted: Boolean = false) : Outcome

        /** A statement was taken and saved with the wait. */
        class Taken(val wait: RecoveryWait) : Outcome

        /** The statement fetch reports the recovery completed. */
        class Completed(val wait: RecoveryWait) : Outcome

        /** The recovery was cancelled, and [RecoveryWaits.cancelled] has already run. */
        data object Cancelled : Outcome

        /** Nothing is held to follow. */
        data object None : Outcome
    }

    /**
     * One lap, from durable state alone. With no wait held, a pending recovery is resent first; then the window's
     * status is followed while it is still open, the listing is fetched once it has closed and no device state is
     * held, and otherwise the statement is fetched.
     */
    fun step(): Outcome {
        val wait = waits.load() ?: run {
            // With no wait and nothing pending, the outcome depends only on whether a cancellation
            // was recorded.
            if (!waits.pendingHeld()) return if (waits.wasCancelled()) Outcome.Cancelled else Outcome.None
            val started = resend()
            if (started !is Outcome.Waiting) return started
            // A window still open is reported as it is; one already closed is followed on right away.
            if (now() < started.wait.ends) return started
            started.wait
        }
        // This runs on every lap that holds a wait, including one just produced by a resend.
        waits.settle()
        val state = this.state() ?: run {
            // With no device state held, the status is followed until the window's end, and the
            // listing is fetched from that moment on.
            if (now() < wait.ends) return status(wait)
            return listing(wait)
        }
        return statement(wait, state)
    }

    /** Whether something along [e]'s own cause chain is [Network.why]'s "not routed". */
    private fun unrouted(e: Throwable): Boolean = generateSequence(e) { it.cause }
        .any { Network.why(it) is Network.NotRouted }

    /** [KeyRecovery.resend], with its refusals and failures turned into outcomes. */
    private fun resend(): Outcome {
        return try {
            Outcome.Waiting(KeyRecovery.resend(link, waits, wrap), answered = true)
        } catch (e: ServerRefused) {
            Outcome.StartRefused(e.code, e.why)
        } catch (e: KeyRecovery.Unchecked) {
            Outcome.Pending(e.check)
        } catch (e: Exception) {
            // Any other failure is pending without a name, flagged unrouted only when its cause
            // chain says so.
            Outcome.Pending(null, unrouted = unrouted(e))
        }
    }

    /**
     * One [KeyRecovery.status] with this phone's opened peer blob, which is zeroed again afterwards. A cancelled
     * recovery is recorded as such; otherwise the window's new end is saved.
     */
    private fun status(wait: RecoveryWait): Outcome {
        // Null when the peer blob cannot be opened.
        val bs = try { waits.peer(wrap) } catch (e: Exception) { null }
            ?: return Outcome.Waiting(wait, answered = false, followable = false)
        // The outer finally zeroes the peer blob on every path, including the early returns below.
        try {
            try {
                val s = KeyRecovery.status(link, wait, bs, round(), now())
                // The cancellation is recorded before returning, which Outcome.Cancelled promises.
                if (s.status == "cancelled") {
                    waits.cancelled()
                    return Outcome.Cancelled
                }
                // The window's end is replaced by the front's own until and saved before the new
                // wait is reported.
                val next = wait.until(s.until)
                waits.save(next)
                return Outcome.Waiting(next, answered = true)
            } catch (e: ServerRefused) {
                // On any failure the held wait is reported unchanged and nothing is saved.
                return Outcome.Waiting(wait, answered = false, check = e.why)
            } catch (e: CheckError) {
                return Outcome.Waiting(wait, answered = false, check = e.check)
            } catch (e: Exception) {
                return Outcome.Waiting(wait, answered = false, unrouted = unrouted(e))
            }
        } finally {
            bs.fill(0)
        }
    }

    /**
     * Fetches the device's listing through whichever front answers, remembers that front's endpoint with the wait,
     * and goes on to the statement.
     */
    private fun listing(wait: RecoveryWait): Outcome {
        val roundKey = round()
        // This check sits outside any try, so a mismatched round key escapes from step as an
        // exception rather than becoming an outcome.
        check(roundKey.device == wait.device) { "the round key is the recovering phone's" }
        val bs = wg()
        // The endpoint of the front the listing was fetched from.
        var reached: String? = null
        // Whether any front answered at all; the peer is dropped once one has.
        var answered = false
        // The blob is zeroed on every exit. The peer is dropped whenever some front replied, even
        // if the listing then failed.
        val state = try {
            KeyRecovery.device(link, wait, bs, now()) { front ->
                val t = FrontTransport(front) { answered = true }
                // The chain is fetched back to the wait's own root; no anchors are carried yet.
                val fetch = RecoveryFetch(roundKey, t, now) { }
                val chain = fetch.chain(wait.root, B64u.decode(wait.identity))
                // This is set only after the chain was fetched from this front, so a front that
                // failed earlier leaves it untouched.
                reached = front.endpoint
                DeviceState.first(
                    wait.identity, wait.root, wait.device,
                    chain, now(), emptyMap(),
                )
            }
        } catch (e: Refused) {
            return Outcome.Unlisted(wait, e.why)
        } catch (e: CheckError) {
            return Outcome.Unlisted(wait, e.check)
        } catch (e: Exception) {
            return Outcome.Unlisted(wait, null, unrouted = unrouted(e))
        } finally {
            bs.fill(0)
            if (answered) waits.dropPeer()
        }
        // Whatever endpoint the listing was reached at is where the wait lives from here.
        val owner = reached?.let { wait.reachedAt(it) } ?: wait
        if (owner != wait) waits.save(owner)
        // The network is handed over before the state is listed, and the statement is then fetched
        // with the possibly re-homed wait.
        plan(canonicalBytes(owner.network))
        listed(state)
        return statement(owner, state)
    }

    /** Fetches the recovery statement over a fresh connection, saving it with the wait once taken. */
    private fun statement(wait: RecoveryWait, held: DeviceState): Outcome {
        val outcome = try {
            val t = connection()
            try {
                // Only transports that are Closeable get closed, and they are closed whether or
                // not the fetch threw.
                RecoveryFetch(round(), t, now) { }.run(wait.record(), held.newestAnchors, now())
            } finally {
                (t as? Closeable)?.close()
            }
        } catch (e: Exception) {
            // This also covers a failure to open the connection.
            return Outcome.Unsigned(wait, null, unrouted = unrouted(e))
        }
        return when (outcome) {
            is RecoveryFetch.Outcome.Taken -> wait.taken(outcome.statement).also {
                // The taken statement is saved with the wait before the outcome is returned.
                waits.save(it)
            }.let(Outcome::Taken)
            is RecoveryFetch.Outcome.Completed -> Outcome.Completed(wait)
            is RecoveryFetch.Outcome.Refused -> Outcome.Unsigned(wait, outcome.check)
            is RecoveryFetch.Outcome.Pending -> Outcome.Unsigned(wait, outcome.refused)
            else -> Outcome.Unsigned(wait, null)
        }
    }

    /** Relays calls to one recovery front unchanged. */
    private class FrontTransport(
        private val front: RecoveryLink.Front,
        /** Told whenever a reply comes back, whatever it says. */
        private val answered: () -> Unit,
    ) : Transport {
        /** Sends [fetch] over route `fetch`; a failed reply is thrown as a [ServerRefused]. */
        override fun fetch(fetch: Json): Json {
            // The query is wrapped as {"fetch": …} and sent over route "fetch".
            val r = send("fetch", obj("fetch" to fetch))
            return when (r) {
                is Reply.Ok -> r.result
                is Reply.Failed -> throw ServerRefused(r.code, r.message)
            }
        }

        override fun send(route: String, body: Json): Reply {
            // answered runs only when call returns. A call that throws never marks the front as
            // answered.
            return front.call(route, body).also { answered() }
        }
    }
}
