package shell.protocol.make

import shell.protocol.check.exactKeys
import shell.protocol.check.hex32
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.json.B64u
import shell.protocol.json.JBool
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str

/**
 * The phone's session messages: [pinAad], [open], [end], and the readers of
 * the replies ([opened], [ended]).
 */
object Session {
    /**
     * The sealer and the opener must build this same object, so the sealed PIN only opens for this
     * nonce and device.
     */
    fun pinAad(nonce: String, device: String): Json = obj(
        "t" to "session-pin-aad".j, "v" to 1.j, "nonce" to nonce.j, "device" to device.j,
    )

    /**
     * SESSION-OPEN: the PIN Sealed to the anchors' pin key under
     * pinAad(nonce, device); the signed open names the sealed PIN by hash.
     * The PIN bytes are wiped after sealing.
     */
    fun open(
        key: OwnerKey, anchors: Json, pin: CharArray, at: Long, nonce: String,
        fresh: Agreement,
    ): Json {
        // This is a byte copy of the PIN, and it is the only part wiped below.
        val bytes = utf8(pin)
        val pinEnvelope = try {
            // This throws if the anchors lack a string at keys.pin.
            Seal.seal(
                B64u.decode(anchors["keys"]["pin"].str!!), "session-pin",
                pinAad(nonce, key.device), bytes, fresh,
            )
        } finally {
            // The wipe sits in finally, so the bytes are zeroed even when the decode or the seal
            // throws.
            bytes.fill(0)
        }
        // The envelope travels beside the signed open, outside its signature. The open's "pin"
        // hash is what binds the two.
        return obj(
            "open" to phoneSigned(key, obj(
            "t" to "session-open".j, "v" to 1.j, "device" to key.device.j,
            "at" to at.j, "nonce" to nonce.j, "pin" to hashOf(pinEnvelope).j,
        )),
            "pin" to pinEnvelope,
        )
    }

    /** SESSION-END, signed by the round key. */
    fun end(key: RoundKey, session: String, at: Long): Json = obj(
        "end" to phoneSigned(key, obj(
        "t" to "session-end".j, "v" to 1.j, "device" to key.device.j,
        "session" to session.j, "at" to at.j,
        ))
    )

    /** The session id from an open reply, or null if the reply is not one. */
    fun opened(reply: Json?): String? =
        if (exactKeys(reply, "session") && hex32(reply["session"])) reply["session"].str
        else null

    /** Did the reply end the session? */
    fun ended(reply: Json?): Boolean = exactKeys(reply, "ended") && reply["ended"] == JBool(true)
}
