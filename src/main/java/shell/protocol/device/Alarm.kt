/*
 * Builds alarm records, stores them in DeviceState and tracks whether each has been shown and
 * acknowledged. Each Open record is identified by its cause string and is built from a shared
 * envelope, a deferral, a Fork or a diagnostic. A Fork pairs the held and offered Seen entries for
 * one key, taken from a sealed card or a ledger head. New alarms start unshown, and acknowledge
 * removes only alarms already marked by shown, so shown must run first.
 */
package shell.protocol.device

import shell.protocol.check.Card.Seen
import shell.protocol.check.Proto
import shell.protocol.check.n
import shell.protocol.check.tryParse
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.json.Json
import shell.protocol.json.bool
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.jsonOrNull
import shell.protocol.json.obj
import shell.protocol.json.str
import shell.protocol.make.Commands

object Alarm {
    const val FORK_CODES = "fork."
    const val SHARE = "share"
    const val DEFERRAL = "deferral"

    data class Open(
        val cause: String,
        val kind: String,
        val key: String?,
        val seq: Long,
        val code: String?,
        val words: String?,
        val loud: Boolean,
        val shown: Boolean,
    ) {
        /**
         * toJson writes absent key, code and words through jsonOrNull, and of reads them back as
         * nullable; of throws if cause, kind, seq, loud or shown is missing.
         */
        fun toJson(): Json = obj(
            "cause" to cause.j,
            "kind" to kind.j,
            "key" to jsonOrNull(key),
            "seq" to seq.j,
            "code" to jsonOrNull(code),
            "words" to jsonOrNull(words),
            "loud" to loud.j,
            "shown" to shown.j,
        )

        companion object {
            fun of(j: Json): Open = Open(
                j.get("cause").str!!,
                j.get("kind").str!!,
                j.get("key").str,
                j.get("seq").n!!,
                j.get("code").str,
                j.get("words").str,
                j.get("loud").bool!!,
                j.get("shown").bool!!,
            )
        }
    }

    class Fork(
        val kind: String,
        val key: String,
        val held: Seen,
        val offered: Seen,
    ) {
        /**
         * Includes the offered sequence, so kind card, key k1 and offered seq 7 give cause "card
         * k1 7", and each new offered sequence yields a separate alarm.
         */
        val cause: String get() = "$kind $key ${offered.seq}"

        fun args(): Json = Commands.forkReport(
            key,
            Commands.seen(held.seq, held.request),
            Commands.seen(offered.seq, offered.request),
        )
    }

    val CARD_CAUSES = setOf("card-sequence-fork", "card-sequence-order")
    val LEDGER_CAUSES = setOf("ledger-head-restore", "ledger-head-order", "ledger-chain")

    fun share(envelope: Json): Open {
        val hash = hashOf(envelope)
        return Open("share $hash", SHARE, null, 0, null, null, true, false)
    }

    /**
     * Recognises causes made by share, whose form is "share " plus the envelope hash.
     */
    fun isShare(cause: String): Boolean = cause.startsWith("share ")

    fun deferral(restore: String): Open =
        Open("deferral $restore", DEFERRAL, null, 0, null, null, true, false)

    fun open(f: Fork): Open =
        Open(f.cause, f.kind, f.key, f.offered.seq, null, null, true, false)

    /**
     * The cause uses only seq, so two diagnostics with the same seq share one cause and are shown
     * and acknowledged together; loud is true only for codes starting with FORK_CODES.
     */
    fun open(diagnostic: Json): Open {
        val code = diagnostic.get("code").str!!
        val seq = diagnostic.get("seq").n!!
        val words = diagnostic.get("words").str!!
        return Open(
            "diagnostic $seq",
            "diagnostic",
            null,
            seq,
            code,
            words,
            code.startsWith(FORK_CODES),
            false,
        )
    }

    fun unshown(s: DeviceState): List<Open> = s.alarms.filter { !it.shown }

    fun shown(s: DeviceState, causes: Collection<String>): DeviceState = s.copy(
        alarms = s.alarms.map { if (it.cause in causes) it.copy(shown = true) else it },
    )

    /**
     * An unshown alarm with a matching cause survives, so it cannot be acknowledged before it is
     * shown.
     */
    fun acknowledge(s: DeviceState, cause: String): DeviceState = s.copy(
        alarms = s.alarms.filterNot { it.cause == cause && it.shown },
    )

    /**
     * The signer comes from the request's by field, and the offered Seen carries the hash of the
     * body; the non-null assertion on maxByOrNull throws when seen has no entry for that signer.
     */
    fun ofCard(envelope: Json?, agree: Agreement, seen: List<Seen>): Fork {
        val request = tryParse(Seal.open(envelope, agree, "card")).get("request")
        val subject = request.get("by").str!!
        val body = request.get("body")!!
        val seq = body.get("seq").n!!
        val mine = seen.filter { it.key == subject }
        // Prefer the card seen at the offered sequence, else the newest one seen for this key.
        val held = mine.find { it.seq == seq } ?: mine.maxByOrNull { it.seq }!!
        return Fork("card", subject, held, Seen(subject, seq, hashOf(body)))
    }

    fun ofLedger(key: String, held: Json?, head: Json): Fork {
        val body = head.get("body")
        // With nothing held, the held side is sequence 0 with Proto.ZERO_HEAD as its head.
        val heldSeen = if (held == null) Seen(key, 0, Proto.ZERO_HEAD)
        else Seen(key, held.get("seq").n!!, held.get("head").str!!)
        val offered = Seen(key, body.get("seq").n!!, body.get("head").str!!)
        return Fork("ledger", key, heldSeen, offered)
    }
}
