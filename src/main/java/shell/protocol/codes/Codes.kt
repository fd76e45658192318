package shell.protocol.codes

import shell.protocol.json.sha256

// Crockford base32 and the two user-facing codes.
//
// Crockford base32 is case-insensitive and never renders the look-alike
// letters I, L, O, U, so it survives being read from a screen and typed by
// hand. Groups are dash-separated; readers ignore dashes and whitespace,
// accept letters in either case, and treat the letter `O` as the digit `0`
// and the letters `I` and `L` as the digit `1`.
//
// The two codes are different shapes: the console code is short enough to
// read out; the sheet B code carries a 32-byte secret plus check characters
// and is long.
object Codes {
    const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** Encode bytes as Crockford base32 with no padding. The length is fixed,
     *  `ceil(8 * size / 5)`; the final bits are zero-padded. */
    fun encode(bytes: ByteArray): String {
        val out = StringBuilder()
        var buf = 0
        var bits = 0
        for (byte in bytes) {
            buf = (buf shl 8) or (byte.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                out.append(ALPHABET[(buf shr (bits - 5)) and 0x1f])
                bits -= 5
            }
            // Keep only the bits not yet emitted, so buf stays under 13 bits and the next shl 8
            // cannot overflow an Int.
            buf = buf and ((1 shl bits) - 1)
        }
        // The leftover bits sit at the top of the last character, with zeros below. For 34 bytes
        // (272 bits) that is 54 full characters plus 2 bits, so 55 characters; 20 bytes is exactly
        // 32.
        if (bits > 0) out.append(ALPHABET[(buf shl (5 - bits)) and 0x1f])
        return out.toString()
    }

    class CodeError(reason: String) : Exception(reason)

    /** Decode Crockford base32 into exactly [byteLength] bytes. */
    fun decode(text: String, byteLength: Int): ByteArray {
        /**
         * Uppercase first, so lowercase o, i and l are also mapped by the replaces below.
         */
        val cleaned =
            text
                .uppercase()
                .filterNot { it == '-' || it.isWhitespace() }
                .replace('O', '0')
                .replace('I', '1')
                .replace('L', '1')
                .toCharArray()
        return decodeChars(cleaned, byteLength)
    }

    /** Decode characters that are already canonical uppercase alphabet
     *  characters with no dashes or whitespace. The output is wiped before
     *  any error is thrown. */
    @Throws(CodeError::class)
    private fun decodeChars(
        chars: CharArray,
        byteLength: Int,
    ): ByteArray {
        // This is ceil(8n/5) in integer arithmetic: 20 bytes gives 32 characters, 34 gives 55. The
        // length check also keeps i within out below.
        if (chars.size != (8 * byteLength + 4) / 5) {
            throw CodeError("wrong length")
        }
        val out = ByteArray(byteLength)
        var buf = 0
        var bits = 0
        var i = 0
        for (ch in chars) {
            val v = ALPHABET.indexOf(ch)
            if (v < 0) {
                out.fill(0)
                throw CodeError("not a code character")
            }
            buf = (buf shl 5) or v
            bits += 5
            if (bits >= 8) {
                out[i++] = ((buf shr (bits - 8)) and 0xff).toByte()
                bits -= 8
            }
            // After the last character, buf holds only the unused pad bits, which the check below
            // reads.
            buf = buf and ((1 shl bits) - 1)
        }
        // Rejecting nonzero pad bits gives each byte string exactly one accepted spelling. The
        // 55th sheet B character carries 2 data bits and 3 pad bits.
        if (buf != 0) {
            out.fill(0)
            throw CodeError("nonzero padding")
        }
        return out
    }

    private fun group(
        s: String,
        n: Int,
    ): String = s.chunked(n).joinToString("-")

    // A full console code is the 16-byte commitment prefix plus the 4-byte
    // one-time number — 20 bytes, thirty-two characters, grouped in fours.

    /** `Crockford(SHA256(pub)[0..16) ++ r)`. */
    fun consoleCode(
        pub: ByteArray,
        oneTime: ByteArray,
    ): String {
        // A wrong size is a caller error, so this throws IllegalArgumentException, not CodeError.
        require(oneTime.size == 4) { "one-time number is 4 bytes" }
        val prefix = sha256(pub).copyOfRange(0, 16)
        return group(encode(prefix + oneTime), 4)
    }

    /** The console code's parts: commitment and one-time number. */
    class ConsoleCode(
        val commitment: ByteArray,
        val oneTime: ByteArray,
    )

    fun readConsoleCode(code: String): ConsoleCode {
        val bytes = decode(code, 20)
        /**
         * Bytes 0..16 are the commitment and 16..20 the one-time number, matching consoleCode's
         * layout.
         */
        return ConsoleCode(bytes.copyOfRange(0, 16), bytes.copyOfRange(16, 20))
    }

    /** [readConsoleCode], returning `null` for a missing or unreadable code. */
    fun readConsoleCodeOrNull(code: String?): ConsoleCode? = code?.let {
        try {
            readConsoleCode(it)
        } catch (_: CodeError) {
            null
        }
    }

    // ── the sheet B code ────────────────────────────────────────────────

    /** `Crockford( d[32] ++ SHA256(d)[0..2) )`, grouped in fives. */
    fun sheetBCode(d: ByteArray): String {
        val check = sha256(d).copyOfRange(0, 2)
        return group(encode(d + check), 5)
    }

    @Throws(CodeError::class)
    fun readSheetBCode(code: String): ByteArray = sheetB(decode(code, 34))

    @Throws(CodeError::class)
    fun readSheetBCode(chars: CharArray): ByteArray = sheetB(decodeChars(chars, 34))

    /** Split the check characters off and verify them. The decoded input is
     *  wiped either way. */
    @Throws(CodeError::class)
    private fun sheetB(b: ByteArray): ByteArray {
        try {
            val d = b.copyOfRange(0, 32)
            // The check is two hash bytes, so a random mistyping passes about once in 65536 tries.
            return if (sha256(d).copyOfRange(0, 2).contentEquals(b.copyOfRange(32, 34))) {
                d
            } else {
                d.fill(0) // the seed must not outlive a failed check
                throw CodeError("check characters do not match")
            }
        } finally {
            // This runs on both return and throw. d is a separate copy, so the returned seed
            // survives this wipe.
            b.fill(0)
        }
    }
}
