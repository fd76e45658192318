package shell.protocol.make

import shell.protocol.check.exactKeys
import shell.protocol.check.hex32
import shell.protocol.codes.Codes
import shell.protocol.json.B64u
import shell.protocol.json.Hex
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str

/**
 * The asks a phone puts to the desktop, each a phone-signed body naming the device, what is
 * asked, its code and when.
 */
object Ask {

    /** Ask about a console code. */
    fun console(key: OwnerKey, code: String, at: Long): Json =
        ask(key, "console", code, at)

    /** Ask about the pc keys, sent as base64url. */
    fun pc(key: OwnerKey, pcKeys: ByteArray, at: Long): Json =
        ask(key, "pc", B64u.encode(pcKeys), at)

    /** Ask to unlock the hardware for [recipient]. */
    fun unlockHw(key: OwnerKey, recipient: String, at: Long): Json =
        ask(key, "unlock-hw", recipient, at)

    /** Cancel the pending recovery wait named by [pending]. */
    fun recoveryCancel(key: OwnerKey, pending: String, at: Long): Json {
        // A malformed id is rejected before anything is signed.
        require(hex32(pending.j)) { "a recovery wait is named by an id" }
        return ask(key, "recovery-cancel", pending, at)
    }

    private fun ask(key: OwnerKey, what: String, code: String, at: Long): Json {
        val body = obj(
            "t" to "device-ask".j, "v" to 1.j, "device" to key.device.j,
            "what" to what.j, "code" to code.j, "at" to at.j)
        return obj("ask" to phoneSigned(key, body))
    }

    /** Whether [reply] answers [ask]: a console ask by its code's one-time part in hex, the
     *  others by a request id. Any other shape never agrees. */
    fun answers(ask: Json, reply: Json): Boolean {
        // The check reads the signed body, not any outer field.
        val body = ask["ask"]["body"]
        return when (body["what"].str) {
            "console" -> {
                // An unreadable code never agrees.
                val entrusted = Codes.readConsoleCodeOrNull(body["code"].str)
                // exactKeys rejects a reply carrying any field besides code.
                entrusted != null &&
                    exactKeys(reply, "code") && reply["code"].str == Hex.encode(entrusted.oneTime)
            }
            "pc", "unlock-hw", "recovery-cancel" ->
                exactKeys(reply, "request") && hex32(reply["request"])
            else -> false
        }
    }
}
