package shell.app.net

import kotlin.reflect.KMutableProperty0
import shell.protocol.crypto.Agreement
import shell.protocol.device.DeviceState
import shell.protocol.device.LostGuard
import shell.protocol.device.Outbox
import shell.protocol.device.Refused
import shell.protocol.device.Restores
import shell.protocol.device.Waits
import shell.protocol.json.Json
import shell.protocol.make.RoundKey

/**
 * Makes one pass over the relay: send what the state owes, take what waits,
 * write the result back. Every message from the relay goes through
 * [Restores], and one that fails it is not believed.
 */
class MailPoller(
    private val relay: Relay,
    private val cursor: MailCursor,
    private val load: () -> DeviceState?,
    private val save: (DeviceState) -> Unit,
    /** What poll owns outside the saved state; updated alongside each save. */
    private val own: KMutableProperty0<Restores.Own?>,
    private val me: RoundKey,
    private val now: () -> Long,
    /**
     * The lock's agreement, offered to each pass only while [locked] is
     * false. Null on a poller that has none.
     */
    private val agree: Agreement? = null,
    /** Whether the lifecycle has already been locked. */
    private val locked: () -> Boolean = { false },
    /** Whether a poll must stop before it does anything. */
    private val blocks: (DeviceState) -> Boolean = Waits::lostHere,
    /**
     * Takes the poller's exclusive turn on the state for the length of one
     * uninterrupted load-and-save. A mutator reached from anywhere else must
     * take the same turn, or the two interleave and one of their writes is lost.
     */
    private val serial: (() -> Unit) -> Unit = { it() },
) {

    private fun agreeNow(): Agreement? =
        agree?.takeUnless { locked() }

    /**
     * One pass: unpark what is parked, send what the outbox owes, then take
     * each mailbox message past the cursor in order. Returns how many
     * messages were taken.
     */
    fun poll(): Int {
        var loaded: DeviceState? = null
        // Only the load takes the turn. The block check and everything after it run on this
        // snapshot.
        serial { loaded = load() }
        val current = loaded ?: return 0
        if (blocks(current)) return 0
        var done = 0
        try {
            if (current.parked.isNotEmpty()) {
                // False means the state vanished or the pass was barred mid-post, so the pass
                // stops before the outbox is touched.
                if (!take({ state, before -> Restores.unparked(state, before, me, now(), agreeNow()) })) {
                    return 0
                }
            }

            for (mail in Outbox.owed(current, Outbox.ROOM, now())) {
                // This is checked again before every send, because the state may have become
                // blocked since the last one.
                if (barred()) return 0
                // A refusal is recorded as its reason instead of ending the pass. Any other
                // failure leaves poll uncaught.
                val result = try { relay.post("all", mail); Outbox.OK } catch (r: Refused) { r.why }
                serial {
                    // The state is reloaded inside the turn so the delivery lands on the newest
                    // state, not on the snapshot the outbox was computed from.
                    val head = load()
                    if (head != null) save(Outbox.delivered(head, mail, Outbox.ROOM, result, now()))
                }
            }

            var after = 0L
            serial { after = cursor.read() }
            // Items are sorted, and anything at or below the cursor is skipped, so a stale or
            // repeated item never moves the cursor back.
            for (item in relay.read(after).sortedBy { it.n }) {
                if (item.n <= after) continue
                // The cursor moves in the same turn as the save, even when the message turned out
                // not to be ours.
                val moved = take({ state, before -> relayed(state, before, item.body) }) {
                    cursor.write(item.n)
                }
                // The cursor stays put here, so this item is offered again on the next pass.
                if (!moved) return done
                after = item.n
                done++
            }
        } catch (_: LostGuard.Barred) {
            // Barred: nothing more may be saved or sent this pass.
        }
        return done
    }

    /**
     * Load, let [judge] produce the next state, post whatever it produced,
     * then save. If the state or [own] changed in the meantime, [judge] runs
     * again on the fresh ones before saving. Both the load and the save go
     * through [serial]; the posts in between do not.
     *
     * Returns whether there was a state to load.
     */
    private fun take(judge: (DeviceState, Restores.Own?) -> Restores.Relayed?, written: () -> Unit = {}): Boolean {
        var loaded: DeviceState? = null
        var restored: Restores.Relayed? = null
        // This snapshot is compared by identity after the posts, to tell whether anyone replaced
        // own meanwhile.
        val ownBefore = own.get()
        serial {
            loaded = load()
            restored = loaded?.let { judge(it, ownBefore) }
        }
        val before = loaded ?: return false
        val result = restored
        result?.outbound?.forEach { mail ->
            if (barred()) return false
            try { relay.post(mail.to, mail.body) } catch (_: Refused) {}
        }
        serial {
            val state = load()
            // When [judge] reruns, it does so on fresher input. Its outbound mail is not posted;
            // only the first run's mail was.
            val merged = if (state == before && own.get() === ownBefore) result
                else state?.let { judge(it, own.get()) }
            if (state != null && merged != null) {
                // Nothing is saved when judging changed nothing.
                if (merged.state != state) save(merged.state)
                if (merged.own !== own.get()) own.set(merged.own)
            }
            written()
        }
        return true
    }

    /** Whether [blocks] holds for the current state; true when there is none. */
    private fun barred(): Boolean {
        // This starts at true, so a state that has disappeared counts as barred.
        var barred = true
        serial { barred = load()?.let(blocks) ?: true }
        return barred
    }

    /** A message addressed to us, or null. Only the gate is allowed to throw:
     *  any other failure means the message is not ours. */
    private fun relayed(state: DeviceState, before: Restores.Own?, body: Json): Restores.Relayed? =
        try { Restores.relayed(state, before, body, me, now(), agreeNow()) }
        catch (b: LostGuard.Barred) { throw b }
        catch (e: Exception) { null }
}
