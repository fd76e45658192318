package shell.protocol.json

/**
 * The digits are lowercase, so hex built from this table is lowercase.
 */
val HEX_DIGITS = "0123456789abcdef".toCharArray()

/** Lowercase hex, the only form ids are compared in. */
object Hex {
    fun encode(bytes: ByteArray): String {
        val out = CharArray(bytes.size * 2)
        bytes.forEachIndexed { i, b ->
            out[2 * i] = HEX_DIGITS[(b.toInt() shr 4) and 15]
            out[2 * i + 1] = HEX_DIGITS[b.toInt() and 15]
        }
        return String(out)
    }

    fun decode(s: String): ByteArray {
        require(s.length % 2 == 0 && s.all { it in HEX_DIGITS }) { "not lowercase hex" }
        return ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }

    /** True for exactly [length] lowercase hex digits. */
    fun isHex(s: String?, length: Int): Boolean = s != null && s.length == length && s.all { it in HEX_DIGITS }
}
