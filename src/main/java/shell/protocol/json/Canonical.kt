package shell.protocol.json

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest

/**
 * Only arrays and objects count, and the root is depth 0, so 32 levels of nesting are allowed.
 */
const val MAX_DEPTH = 32

@Throws(CanonicalError::class)
private fun encodeString(sb: StringBuilder, s: String) {
    sb.append('"')
    var i = 0
    while (i < s.length) {
        val c = s[i]
        when {
            // A valid surrogate pair is written raw; a lone half has no UTF-8 encoding, so it is
            // rejected.
            c.isHighSurrogate() -> {
                if (i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                    sb.append(c).append(s[i + 1])
                    i++
                } else throw CanonicalError("lone surrogate")
            }
            c.isLowSurrogate() -> throw CanonicalError("lone surrogate")
            // Only quote, backslash and control characters are escaped; '/' and all non-ASCII text
            // are written raw.
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\b' -> sb.append("\\b")
            c == '\u000C' -> sb.append("\\f")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' -> sb.append("\\u").append(HEX_DIGITS[0]).append(HEX_DIGITS[0])
                .append(HEX_DIGITS[c.code shr 4]).append(HEX_DIGITS[c.code and 15])
            else -> sb.append(c)
        }
        i++
    }
    sb.append('"')
}

private fun encodeValue(sb: StringBuilder, v: Json, depth: Int) {
    when (v) {
        is JNull -> sb.append("null")
        is JBool -> sb.append(if (v.value) "true" else "false")
        is JStr -> encodeString(sb, v.value)
        is JInt -> sb.append(v.value.toString())
        is JArr -> {
            // The depth check runs before the opening bracket is written.
            if (depth >= MAX_DEPTH) throw CanonicalError("nested deeper than 32")
            sb.append('[')
            v.items.forEachIndexed { i, item ->
                if (i > 0) sb.append(',')
                encodeValue(sb, item, depth + 1)
            }
            sb.append(']')
        }
        is JObj -> {
            if (depth >= MAX_DEPTH) throw CanonicalError("nested deeper than 32")
            sb.append('{')
            // Keys are sorted by UTF-16 code unit order, so the map's own order never affects the
            // output.
            v.members.keys.sorted().forEachIndexed { i, key ->
                if (i > 0) sb.append(',')
                encodeString(sb, key)
                sb.append(':')
                encodeValue(sb, v.members.getValue(key), depth + 1)
            }
            sb.append('}')
        }
    }
}

/** The canonical serialization of [v] as a string. */
fun canonicalString(v: Json): String = StringBuilder().also { encodeValue(it, v, 0) }.toString()

/** The canonical serialization of [v] as UTF-8 bytes. */
fun canonicalBytes(v: Json): ByteArray = canonicalString(v).toByteArray(Charsets.UTF_8)

/**
 * This gets a fresh digest instance on every call, so no digest state is shared between calls.
 */
fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/** The hex SHA-256 of the canonical serialization of [v]. */
fun hashOf(v: Json): String = Hex.encode(sha256(canonicalBytes(v)))

/** The raw SHA-256 digest of the canonical serialization of [v]. */
fun digestOf(v: Json): ByteArray = sha256(canonicalBytes(v))

@Throws(CanonicalError::class)
private fun decodeUtf8Strictly(bytes: ByteArray): String = try {
    // With REPORT, invalid bytes throw instead of being silently replaced with U+FFFD.
    Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
} catch (e: CharacterCodingException) {
    throw CanonicalError("not UTF-8")
}

/**
 * Parses [bytes] and confirms they are already in canonical serialization.
 * Anything else — whitespace, a non-canonical escape — is rejected rather
 * than quietly normalized. A blob this accepts is byte-identical to what
 * [canonicalBytes] of the parsed value would produce.
 */
fun parseCanonical(bytes: ByteArray): Json {
    val v = JsonParser(decodeUtf8Strictly(bytes)).parseDocument()
    // Comparing against the re-serialization rejects whitespace, unsorted keys and alternative
    // escapes.
    if (!canonicalBytes(v).contentEquals(bytes)) throw CanonicalError("not in canonical form")
    return v
}

/**
 * Parses JSON text without requiring canonical form; use [parseCanonical]
 * when the bytes must already be canonical.
 */
@Throws(CanonicalError::class)
fun parseJson(text: String): Json = JsonParser(text).parseDocument()
