package shell.protocol.device

import java.io.IOException
import shell.protocol.check.Anchors
import shell.protocol.check.CheckError
import shell.protocol.check.Enrol
import shell.protocol.check.Fetch
import shell.protocol.check.Proto
import shell.protocol.check.exactKeys
import shell.protocol.check.n
import shell.protocol.check.kidOfB64
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.list
import shell.protocol.json.str
import shell.protocol.json.hashOf
import shell.protocol.make.Commands
import shell.protocol.make.RoundKey
import shell.protocol.wire.ServerRefused

/**
 * The recovering phone waiting for a statement on its ticket.
 *
 * It reads the `anchors` delivery first, then the recovery delivery under the anchors just
 * read. An empty recovery delivery is not an answer: the phone pauses and asks again, until
 * `until` is reached.
 */
class RecoveryFetch(private val me: RoundKey, private val transport: Transport,
                    private val now: () -> Long, private val pause: (Long) -> Unit) {

    /** What a recovering phone holds while it waits. */
    class Record private constructor(val device: String, val ticket: String, val start: String,
                                     val identity: ByteArray,
                                     /** The challenge + 72h. Nothing is asked before this. */
                                     val ends: Long) {

        companion object {
            /**
             * The phone's own records read into a recovery record. The recovery and its `start`
             * must both name sheet A's ticket.
             *
             * [handedOff], when given, is the time the 72 hours run from; otherwise the
             * recovery's signed `at` is.
             */
            fun of(recovery: Json, sheetA: Json, handedOff: Long?): Record {
                val a = Enrol.sheetA(sheetA)
                val recover = recovery["recover"]["body"]
                // Both the recovery and its start must carry sheet A's ticket; a mismatch throws
                // before any record is built.
                require(recover["ticket"].str == a["ticket"].str &&
                        recovery["start"]["body"]["ticket"].str == a["ticket"].str) {
                    "the recovery names sheet A's ticket"
                }
                // The 72 hours are counted in milliseconds: 72 × 3,600,000 = 259,200,000. A
                // recovery signed at 1,000 gives ends = 259,201,000.
                val challenge = handedOff ?: recover["at"].n!!
                return Record(kidOfB64(recover["keys"]["sign"])!!,
                              recover["ticket"].str!!,
                              hashOf(recovery["start"]["body"]!!),
                              B64u.decode(a["identity"].str!!),
                              challenge + Proto.RECOVERY_WAIT_MS)
            }

            /** A restored record, from the phone's own state. */
            fun kept(device: String, ticket: String, start: String, identity: ByteArray, ends: Long) =
                Record(device, ticket, start, identity, ends)
        }
    }

    /** How the wait ended. Every variant carries the anchors held when it ended. */
    sealed class Outcome(val anchors: Json) {
        /** A recovery statement on this ticket was delivered. */
        class Taken(anchors: Json, val statement: Json, val done: String, val from: String) : Outcome(anchors)
        /** A `done` link completing this recovery is in the anchors. */
        class Completed(anchors: Json) : Outcome(anchors)
        /** A check failed — its reason. */
        class Refused(anchors: Json, val check: String) : Outcome(anchors)
        /** The wait ran out with no answer; [refused] is the last refusal's reason, if any. */
        class Pending(anchors: Json, val refused: String?) : Outcome(anchors)
        /** [Record.ends] has not arrived yet, so nothing was asked. */
        class Waiting(anchors: Json, val ends: Long) : Outcome(anchors)
        /** The server refused the fetch because this phone is marked. */
        class Marked(anchors: Json) : Outcome(anchors)
        /** The server was unreachable or did not answer the fetch. */
        class Unanswered(anchors: Json) : Outcome(anchors)
    }

    /** Every anchor the server holds, rooted in [root] and with the first link checked against
     *  [identity]. */
    fun chain(root: String, identity: ByteArray): List<Json> {
        // Asks from generation 0, so the whole anchor chain comes back.
        val command = Commands.fetch(me, "anchors", 0L, null, now())
        val reply = try { transport.fetch(command) } catch (r: ServerRefused) {
            // Only a "check" refusal becomes Refused; any other server refusal propagates
            // unchanged.
            if (r.code == "check") throw Refused(r.why) else throw r
        }
        Fetch.refusal(reply)?.let { throw Refused(it.check) }
        val items = reply["items"].list
        /** Rooted before anything is read from it; [identity] anchors the first link, the one
         *  with no predecessor to check a signature against. */
        Enrol.rooted(items, root)
        val head = items!!.first()
        // The head has no predecessor, so it is checked against the identity alone.
        Anchors.accept(head, null, identity)
        val delivered = Fetch.delivery(reply["delivery"], reply["items"],
                                       command["body"]!!, head["anchors"]["body"]!!,
                                       identity, now())
        return delivered.items.map { it["anchors"]["body"]!! }
    }

    /**
     * Returns as soon as the wait has an answer, and pauses between asks otherwise.
     */
    fun run(record: Record, anchors: Json, until: Long): Outcome {
        require(record.device == me.device) { "the round key is the recovering phone's" }
        // Before the 72 hours run out, nothing is fetched and the anchors come back unchanged.
        if (now() < record.ends) return Outcome.Waiting(anchors, record.ends)
        var held = anchors
        var refused: String? = null
        while (true) {
            try {
                // The anchors must be refreshed first, because the recovery delivery is checked
                // against the newest anchors held.
                val delivered = fetch("anchors", after = held["gen"].n!!, held, record)
                    ?: return Outcome.Unanswered(held)
                held = delivered.anchors
                // A completing done link ends the wait before a statement is looked for.
                if (delivered.items.any { completes(it, record) }) return Outcome.Completed(held)
                val ended = fetch("recovery", after = null, held, record)
                    ?: return Outcome.Unanswered(held)
                if (ended.items.isNotEmpty()) {
                    // Every delivered statement must pass its checks, since one failure throws,
                    // but only the first is returned.
                    val statements = ended.items.map {
                        Fetch.recoveryStatement(it, record.identity, record.device, record.ticket, record.start)
                    }
                    return Outcome.Taken(held, ended.items.first(), statements.first().done, statements.first().from)
                }
                // No statement yet: pause and ask again.
            } catch (e: CheckError) {
                // A failed check ends the wait at once and is never retried.
                return Outcome.Refused(held, e.check)
            } catch (wall: Refusal) {
                // A marked phone stops waiting, while any other refusal is retried.
                if (wall.code == "device-marked") return Outcome.Marked(held)
                refused = wall.check        // the server's reason, kept across retries
            }
            // Stops when the next pause would reach until. With now 0 and until 60,000 it ends at
            // once without pausing.
            if (now() + RETRY_MS >= until) return Outcome.Pending(held, refused)
            pause(RETRY_MS)
        }
    }

    private fun fetch(what: String, after: Long?, held: Json, record: Record): Fetch.Delivered? {
        val command = Commands.fetch(me, what, after, null, now())
        val reply = try { transport.fetch(command)
        } catch (r: ServerRefused) {
            // A "check" refusal carries no code, so run retries it. Any other server refusal reads
            // as no answer.
            if (r.code == "check") throw Refusal(r.why, null); return null
        } catch (e: IOException) {
            // Null makes run end with Unanswered rather than retry.
            return null                                                 // network failure is silence
        }
        val refusal = Fetch.refusal(reply)
        // A refusal inside the reply keeps its code, so "device-marked" can be told apart.
        if (refusal != null) throw Refusal(refusal.check, refusal.code)
        return Fetch.delivery(reply["delivery"], reply["items"], command["body"]!!,
                              held, record.identity, now())
    }

    /** Is [link] the `done` statement completing this recovery? */
    private fun completes(link: Json, record: Record): Boolean {
        val approved = link["approvedBy"]
        val done = approved["done"]["body"]
        // The approval must hold exactly these two keys, and the done link must name this device,
        // ticket and start.
        return exactKeys(approved, "recovery", "done")
            && done["device"].str == record.device
            && done["ticket"].str == record.ticket
            && done["start"].str == record.start
    }

    private class Refusal(val check: String, val code: String?) : Exception(check)

    companion object {
        /** Ask again every minute. */
        const val RETRY_MS = 60_000L
    }
}
