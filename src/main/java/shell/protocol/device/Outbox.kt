package shell.protocol.device

import shell.protocol.check.n
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.members
import shell.protocol.json.obj
import shell.protocol.json.str

/**
 * Signed restore cancellations waiting to reach the server and the room. A row drops out once both have an
 * outcome, or once [KEEP_MS] has passed since its cancellation's own time.
 */
object Outbox {
    const val ROUTE = "restore.cancel"

    /** Seventy-three hours, in milliseconds: how long a row stays live after its cancellation's time. */
    const val KEEP_MS = 73L * 3_600 * 1_000

    const val SERVER = "server"
    const val ROOM = "room"
    const val OK = "ok"

    /** One outbox row: the message, the restore it cancels, and the outcomes from the server and the room. */
    data class Line(val message: Json, val restore: String, val server: String?, val room: String?)

    /** Adds a signed cancellation unless the same one is already queued. */
    fun queued(state: DeviceState, message: Json): DeviceState =
        if (state.outbox.any { it["message"] == message }) state
        else state.copy(outbox = state.outbox + obj("message" to message, SERVER to JNull, ROOM to JNull))

    /** What has not yet reached [path] (the server, or a room). */
    fun owed(state: DeviceState, path: String, now: Long): List<Json> =
        live(state, now).filter { it[path] is JNull }.map { it["message"]!! }

    /** Marks one reach finished, and drops the rows that are finished in both. */
    fun delivered(state: DeviceState, message: Json, path: String, outcome: String, now: Long): DeviceState {
        // Rows are taken from the live list, so expired rows also leave the stored outbox on this
        // write. Only a reach that is still null is set, so a later outcome never overwrites the
        // first.
        val updated = live(state, now).map { row ->
            if (row["message"] == message && row[path] is JNull) JObj(row.members!! + (path to outcome.j))
            else row
        }
        // A row leaves once both reaches have any outcome, not only OK.
        return state.copy(outbox = updated.filterNot { it[SERVER] !is JNull && it[ROOM] !is JNull })
    }

    /**
     * Expired rows are hidden here but stay stored until the next delivered call.
     */
    fun lines(state: DeviceState, now: Long): List<Line> =
        live(state, now).map {
            val body = it["message"]["cancel"]["body"]
            Line(
                message = it["message"]!!,
                restore = body["restore"].str.orEmpty(),
                server = it[SERVER].str,
                room = it[ROOM].str,
            )
        }

    /**
     * A message without a numeric at counts from zero. With at = 1_000, the row stays live while
     * now < 262_801_000.
     */
    private fun live(state: DeviceState, now: Long): List<Json> =
        state.outbox.filter { now < (it["message"]["cancel"]["body"]["at"].n ?: 0L) + KEEP_MS }
}
