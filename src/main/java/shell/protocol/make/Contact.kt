package shell.protocol.make

import shell.protocol.check.exactKeys
import shell.protocol.json.JBool
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.obj

/** The contact asks around one published envelope, and reading their replies. */
object Contact {
    /** The `of` of an ask: the published body's hash. */
    fun of(sent: Json): String = hashOf(sent["body"]!!)

    /** A `fetch` ask. */
    fun fetch(key: RoundKey, of: String, at: Long): Json = ask(key, of, "fetch", at)

    /** An `ack` ask. */
    fun ack(key: RoundKey, of: String, at: Long): Json = ask(key, of, "ack", at)

    /**
     * The ask names the round key's own device. Because phoneSigned checks the role for
     * contact-ask, only a matching key can sign it.
     */
    private fun ask(key: RoundKey, of: String, what: String, at: Long): Json =
        obj(
            "ask" to phoneSigned(
                key,
                obj("t" to "contact-ask".j, "v" to 1.j, "device" to key.device.j,
                    "of" to of.j, "what" to what.j, "at" to at.j),
            ),
        )

    /** The answer inside a reply; null unless the reply holds exactly an answer. */
    fun answer(reply: Json): Json? = if (exactKeys(reply, "answer")) reply["answer"] else null

    /**
     * This is true only for exactly {acked: true}. An extra key, a false value or a non-boolean
     * value all give false.
     */
    fun acked(reply: Json): Boolean =
        exactKeys(reply, "acked") && reply["acked"] == JBool(true)
}
