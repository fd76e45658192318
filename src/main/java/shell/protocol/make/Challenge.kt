package shell.protocol.make

import shell.protocol.codes.Codes
import shell.protocol.json.Hex

/** The bytes a challenge is made over: a ticket id, or the first setup's console code. */
object Challenge {
    fun ticket(id: String): ByteArray {
        // An id of 32 hex characters decodes to 16 bytes. Anything else is rejected before
        // decoding.
        require(Hex.isHex(id, 32)) { "a ticket id is 16 bytes in hex" }
        return Hex.decode(id)
    }

    /** The one-time part of the console code. */
    fun firstSetup(code: String): ByteArray = Codes.readConsoleCode(code).oneTime
}
