package shell.app.keys

import java.security.MessageDigest
import java.util.Base64
import shell.protocol.check.CheckError
import shell.protocol.check.Enrol
import shell.protocol.device.Refused
import shell.protocol.json.CanonicalError
import shell.protocol.json.Json
import shell.protocol.json.parseCanonical

object SheetABytes {

    class Read(val sheet: Json, val key: ByteArray)

    /** Reads a sheet-A with its key taken out of the bytes: the key slot is
     *  blanked before the sheet is checked with [Enrol.sheetA], and the key
     *  is wiped if the sheet is refused. */
    fun read(bytes: ByteArray): Read {
        val at = keyAt(bytes) ?: throw Refused("sheet-a-shape")
        val key = decode(bytes, at) ?: throw Refused("sheet-a-shape")
        val rest = bytes.copyOf()
        val blank = at + KEY_CHARS
        /**
         * Forty-three 'A' characters decode to 32 zero bytes, so the sheet that is checked carries
         * zeros in the key's place.
         */
        for (i in at until blank) rest[i] = BLANK
        // A sheet that does not check is refused, and the key wiped.
        val sheet = try {
            Enrol.sheetA(parseCanonical(rest))
        } catch (e: CanonicalError) {
            null
        } catch (e: CheckError) {
            null
        } ?: run { key.fill(0); throw Refused("sheet-a-shape") }
        return Read(sheet, key)
    }

    /** Where the characters of the one `"key"` value start, in a single flat
     *  object read to its end; null for any other shape, a second key, or an
     *  escape inside the key's value. */
    private fun keyAt(b: ByteArray): Int? {
        // No whitespace is allowed: the brace must be byte 0, and each member name must start
        // right after it or after a comma.
        if (b.isEmpty() || !b[0].chr('{')) return null
        var i = 1
        var found: Int? = null
        // An empty object `{}` never enters the loop and is refused. An object with no key member
        // returns null at its closing brace.
        while (i < b.size && b[i].chr('"')) {
            val eol = stringEnd(b, i) ?: return null
            val named = eol - i == KEY_NAME.size &&
                KEY_NAME.indices.all { b[i + it] == KEY_NAME[it] }
            i = eol
            if (i >= b.size || !b[i].chr(':')) return null
            val at = i + 1
            val end = valueEnd(b, at) ?: return null
            if (named) {
                // The value must be a string of exactly 45 bytes: 43 key characters between two
                // quotes.
                if (found != null || end - at != KEY_CHARS + 2 || !b[at].chr('"')) return null
                // No escapes inside the quoted key value.
                if ((at + 1 until end - 1).any { b[it].chr('\\') }) return null
                found = at + 1
            }
            i = end
            if (i < b.size && b[i].chr(',')) { i += 1; continue }
            // The closing brace must be the last byte. Anything after it refuses the whole input.
            if (i < b.size && b[i].chr('}') && i == b.size - 1) return found
            return null
        }
        return null
    }

    /** The index past the closing quote of the string that starts at
     *  [from], or null when it does not close. */
    private fun stringEnd(b: ByteArray, from: Int): Int? {
        var k = from + 1
        while (k < b.size) {
            // A backslash skips the byte after it, so an escaped quote does not end the string.
            if (b[k].chr('\\')) { k += 2; continue }
            if (b[k].chr('"')) return k + 1
            k += 1
        }
        return null
    }

    /** The end of the value at [at], whatever its type. */
    private fun valueEnd(b: ByteArray, at: Int): Int? {
        var i = at
        if (i >= b.size) return null
        if (b[i].chr('"')) return stringEnd(b, i)
        if (!b[i].chr('{') && !b[i].chr('[')) {
            // A scalar runs up to the next comma or closing brace.
            while (i < b.size && !b[i].chr(',') && !b[i].chr('}')) i += 1
            return i
        }
        // Strings inside a container are skipped whole.
        var depth = 0
        while (i < b.size) {
            if (b[i].chr('"')) { i = stringEnd(b, i) ?: return null; continue }
            if (b[i].chr('{') || b[i].chr('[')) depth += 1
            else if (b[i].chr('}') || b[i].chr(']')) { depth -= 1; if (depth == 0) return i + 1 }
            i += 1
        }
        return null
    }

    /** The 43 base64url characters of a 32-byte value, canonical: anything
     *  else is refused. Returns the value, or null. Temporary copies are
     *  wiped on every path. */
    private fun decode(bytes: ByteArray, at: Int): ByteArray? {
        // [keyAt] found a 45-byte quoted value, so these 43 bytes are in range.
        val body = bytes.copyOfRange(at, at + KEY_CHARS)
        try {
            if (!body.all { it.base64url() }) return null
            val key = try { Base64.getUrlDecoder().decode(body) } catch (e: IllegalArgumentException) { return null }
            // Forty-three characters hold 258 bits, two more than 32 bytes need. Comparing the
            // re-encoding refuses a last character with those spare bits set, so each key has one
            // spelling.
            val canon = Base64.getUrlEncoder().withoutPadding().encode(key)
            try {
                if (key.size == 32 && MessageDigest.isEqual(canon, body)) return key
            } finally { canon.fill(0) }
            key.fill(0)
            return null
        } finally { body.fill(0) }
    }

    /** Base64url length of a 32-byte value. */
    private const val KEY_CHARS = 43

    private val KEY_NAME = "\"key\"".toByteArray(Charsets.UTF_8)
    private const val BLANK = 'A'.code.toByte()

    private fun Byte.base64url(): Boolean {
        val c = toInt().toChar()
        return c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '_'
    }

    private fun Byte.chr(c: Char) = this == c.code.toByte()
}
