package shell.protocol.device

import shell.protocol.json.Json
import shell.protocol.make.Contact
import shell.protocol.make.RoundKey
import shell.protocol.wire.Reply

/**
 * Gets the written answer to a sent contact, hands it over to be kept, and only then acknowledges it.
 */
class LastAnswer(
    private val me: RoundKey,
    private val now: () -> Long,
    private val pause: (Long) -> Unit,
) {
    class NotYet : Exception("not-yet")

    /** What was taken, whether it had to be fetched, and whether the acknowledgement went through. */
    class Done<T>(val taken: T, val fetched: Boolean, val acked: Boolean)

    /**
     * Asks [first] once and takes its answer when it gives one; when it gives nothing, the answer is fetched
     * through [real] until [TRY_MS] has passed. [keep] is given the taken value before the acknowledgement is
     * sent. A failed reply throws [Refused]; running out of time throws [NotYet].
     */
    fun <T> run(
        sent: Json,
        first: () -> Reply?,
        real: (String, Json) -> Reply,
        take: (Json) -> T,
        keep: (T) -> Unit,
    ): Done<T> {
        /**
         * The same contact hash is used to fetch and to acknowledge, so both refer to the one sent
         * contact.
         */
        val hash = Contact.of(sent)
        val until = now() + TRY_MS
        /**
         * An exception from the first ask is treated like no answer, so the answer is then fetched
         * instead of the call failing; a refusal stops the delivery.
         */
        val relayed: Reply? = try {
            first()
        } catch (e: Refused) {
            throw e
        } catch (_: Exception) {
            null
        }
        val answer = when (relayed) {
            is Reply.Ok -> relayed.result
            is Reply.Failed -> throw Refused(relayed.message)
            null -> fetch(hash, until, real)
        }
        val taken = take(answer)
        /**
         * If keep throws, no acknowledgement is sent and the exception leaves run.
         */
        keep(taken)
        /**
         * A failed acknowledgement does not throw. The taken value is still returned, with acked
         * false.
         */
        return Done(taken, fetched = relayed == null, acked = ack(hash, real))
    }

    /**
     * Acknowledges the answer to [sent]. True on a positive acknowledgement or when the contact is already
     * held; any other reply or failure gives false.
     */
    fun acknowledge(sent: Json, real: (String, Json) -> Reply): Boolean =
        ack(Contact.of(sent), real)

    /** Asks the one party for the written answer, until it gives it or [until] passes. */
    private fun fetch(of: String, until: Long, real: (String, Json) -> Reply): Json {
        // With TRY_MS at fifteen minutes and RETRY_MS at ten seconds, this makes about ninety
        // tries at most.
        while (now() < until) {
            val answer = try {
                // A thrown call counts as no answer and is retried. An Ok reply that carries no
                // answer throws instead.
                real(ROUTE, Contact.fetch(me, of, now()))
            } catch (_: Exception) {
                null
            }
            when (answer) {
                is Reply.Ok -> return Contact.answer(answer.result) ?: throw Refused("answer")
                is Reply.Failed -> throw Refused(answer.message)
                null -> Unit
            }
            pause(RETRY_MS)
        }
        throw NotYet()
    }

    private fun ack(of: String, real: (String, Json) -> Reply): Boolean =
        try {
            when (val reply = real(ROUTE, Contact.ack(me, of, now()))) {
                is Reply.Ok -> Contact.acked(reply.result)
                is Reply.Failed -> reply.code == "check" && reply.message == "contact-held"
            }
        } catch (_: Exception) {
            false
        }

    companion object {
        const val ROUTE = "contact.answer"
        const val TRY_MS = 15 * 60 * 1_000L
        const val RETRY_MS = 10 * 1_000L
    }
}
