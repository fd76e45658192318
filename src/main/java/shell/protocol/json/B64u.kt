package shell.protocol.json

import java.util.Base64

/** Base64url, unpadded. */
object B64u {
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun encode(bytes: ByteArray): String = encoder.encodeToString(bytes)

    /**
     * Strict: non-alphabet characters, padding, or non-canonical trailing bits
     * are all rejected.
     */
    fun decode(s: String): ByteArray {
        // Checking the alphabet first rejects '=' padding, which the JDK URL decoder would
        // otherwise accept.
        for (ch in s) {
            val ok = ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '-' || ch == '_'
            require(ok) { "not base64url" }
        }
        val bytes = decoder.decode(s)
        // Re-encoding rejects nonzero trailing bits: "AB" decodes to one zero byte, which
        // re-encodes as "AA", so it fails.
        require(encode(bytes) == s) { "not canonical base64url" }
        return bytes
    }

    /** The bytes of a base64url string field, or `null` if malformed. */
    fun bytesOf(v: Json?, length: Int? = null): ByteArray? {
        val s = (v as? JStr)?.value ?: return null
        // Both the alphabet check and the JDK decoder signal bad input with
        // IllegalArgumentException.
        val bytes = try { decode(s) } catch (e: IllegalArgumentException) { return null }
        if (length != null && bytes.size != length) return null
        return bytes
    }
}
