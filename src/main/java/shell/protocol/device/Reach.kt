package shell.protocol.device

import shell.protocol.check.exactKeys
import shell.protocol.json.JBool
import shell.protocol.json.JInt
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.parseCanonical

/**
 * When this machine was last answered, since when it has gone unanswered, when it last tried, and whether it
 * is marked.
 */
data class Reach(val answered: Long?, val unanswered: Long?, val tried: Long?, val marked: Boolean) {
    /** Whether this machine is marked or has gone unanswered. */
    val retrying get() = marked || unanswered != null

    /** The canonical encoding, read back by [fromBytes]. */
    fun bytes(): ByteArray = canonicalBytes(obj(
        "answered" to (answered?.j ?: JNull),
        "unanswered" to (unanswered?.j ?: JNull),
        "tried" to (tried?.j ?: JNull),
        "marked" to marked.j,
    ))

    /** Whether tries should be paced: while retrying, or while lost here. */
    fun paced(state: DeviceState): Boolean = retrying || Waits.lostHere(state)

    /** Whether this machine is marked or lost here. */
    fun blocks(state: DeviceState): Boolean = marked || Waits.lostHere(state)

    /**
     * Whether the next try is due: never tried, the clock went back, or twenty minutes have passed since the
     * last one.
     */
    fun due(now: Long): Boolean =
        tried == null || now < tried || now - tried >= 20L * 60 * 1_000

    /**
     * SILENT once a day has passed unanswered, counted from the last answer or else from the first unanswered
     * try; otherwise MARKED when marked.
     */
    fun notice(now: Long): Notice = when {
        // SILENT wins over MARKED. Example: answered at 0, unanswered since 23 h, now 24 h gives
        // SILENT, because the day is counted from the last answer.
        unanswered != null && (answered ?: unanswered).let { now - it >= SILENCE_MS } -> Notice.SILENT
        marked -> Notice.MARKED
        else -> Notice.NONE
    }

    enum class Notice { NONE, MARKED, SILENT }

    /** Records an answer at [at] and clears the unanswered time; [marked] replaces the mark when given. */
    fun answered(at: Long, marked: Boolean?): Reach =
        Reach(answered = at, unanswered = null, tried = tried, marked = marked ?: this.marked)

    /** Records no answer, keeping the earliest unanswered time. */
    fun unanswered(at: Long): Reach = copy(unanswered = unanswered ?: at)

    /** Records a try at [at], answered at [heard] when something was heard. */
    fun tried(at: Long, heard: Long?, marked: Boolean?): Reach {
        // The tried time is always set to at, even when heard differs from it. An answer also
        // clears the unanswered time.
        return (if (heard != null) answered(heard, marked) else unanswered(at)).copy(tried = at)
    }

    companion object {
        /** Half an hour. */
        const val RETRY_MS = (30L * 60) * 1_000

        /** A day. */
        const val SILENCE_MS = (24L * 3_600) * 1_000

        /** Ten minutes. */
        const val EARLY_MS = 10L * 60 * 1_000

        /** No record at all. */
        val NONE = Reach(null, null, null, false)

        /** Reads [bytes]; a missing or malformed record reads as [NONE]. */
        fun fromBytes(bytes: ByteArray?): Reach {
            // A missing or unreadable record becomes NONE, so tried is null and due is true.
            if (bytes == null) return NONE
            val r = try {
                parseCanonical(bytes)
            } catch (_: Exception) {
                return NONE
            }
            // An extra or missing key rejects the whole record.
            if (!exactKeys(r, "answered", "unanswered", "tried", "marked")) return NONE
            val marked = (r["marked"] as? JBool) ?: return NONE
            // A time that is not an integer reads as null instead of rejecting the record, unlike
            // a non-boolean marked.
            fun at(j: Json?) = (j as? JInt)?.value
            return Reach(at(r["answered"]), at(r["unanswered"]), at(r["tried"]), marked.value)
        }
    }
}
