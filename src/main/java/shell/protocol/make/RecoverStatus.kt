package shell.protocol.make

import shell.protocol.json.Json
import shell.protocol.json.j
import shell.protocol.json.obj

/** A signed ask for the status of a recovery start. */
object RecoverStatus {
    /**
     * `start` names the recovery start being asked about. As with Contact asks, the signed body
     * goes under `ask`.
     */
    fun ask(key: RoundKey, start: String, at: Long): Json =
        obj(
            "ask" to phoneSigned(
                key,
                obj("t" to "recover-status".j, "v" to 1.j, "start" to start.j, "at" to at.j),
            ),
        )
}
