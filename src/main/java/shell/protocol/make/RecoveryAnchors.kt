package shell.protocol.make

import shell.protocol.check.n
import shell.protocol.crypto.Signer
import shell.protocol.json.JArr
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.members
import shell.protocol.json.obj
import shell.protocol.json.str

/** The anchors a recovery commits, and the record sheet A signs over them. */
object RecoveryAnchors {
    /** The held anchors with the next `gen`, the given `hw` and the issue time. */
    fun body(held: Json, hw: JArr, issued: Long): Json =
        JObj(
            held.members!! + mapOf(
                "gen" to (held["gen"].n!! + 1L).j,
                "hw" to hw,
                "issued" to issued.j,
            ),
        )

    /**
     * The anchors, sheet A's signature over `{t recovery-anchors, v 1, ticket, done, gen,
     * anchors}` carrying the hashes of the done body and of the anchors, and the done record.
     */
    fun submission(sheetA: Signer, done: Json, anchors: Json): Json {
        // `ticket` and the done hash both come from done["body"], so a done record without a body,
        // or without a string ticket, throws here. `gen` repeats the anchors' own value so the
        // signed record states it.
        val wrapped = obj(
            "t" to "recovery-anchors".j,
            "v" to 1.j,
            "ticket" to done["body"]["ticket"].str!!.j,
            "done" to hashOf(done["body"]!!).j,
            "gen" to anchors["gen"]!!,
            "anchors" to hashOf(anchors).j,
        )
        // The anchors and the done record travel whole beside the signature, which carries only
        // their hashes.
        return obj("anchors" to anchors, "recovery" to signed(sheetA, wrapped), "done" to done)
    }
}
