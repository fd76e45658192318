/*
 * Turns one JSON text into Json values and throws CanonicalError at the first departure from
 * strict JSON, with no recovery. One cursor, i, walks the string. parseDocument reads a single
 * value between optional whitespace and requires the input to end there. value looks at the first
 * character to pick an object, array, string, literal or number reader, and passes depth down so
 * that nesting is capped by MAX_DEPTH. Each reader starts on its opening character and leaves i
 * just past what it consumed.
 */
package shell.protocol.json

/**
 * Strict JSON parser. Every rule below is a reject and not a recovery.
 */
internal class JsonParser(private val s: String) {
    /**
     * Index of the next unread character, shared and advanced by every reader.
     */
    private var i = 0

    fun parseDocument(): Json {
        skipSpace(); val v = value(0); skipSpace()
        // Without this check, "1 2" would parse as 1 and the rest would be silently dropped.
        if (i != s.length) throw CanonicalError("trailing text")
        return v
    }

    private fun skipSpace() {
        // Only the four JSON whitespace characters are skipped, so any other blank character is
        // left to fail in the next reader.
        while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r')) i++
    }

    /**
     * Any first character not matched below goes to number(), which rejects it unless it is '-' or
     * a digit.
     */
    private fun value(depth: Int): Json {
        if (i >= s.length) throw CanonicalError("not JSON")
        return when (s[i]) {
            '{' -> objectValue(depth)
            '[' -> arrayValue(depth)
            '"' -> JStr(string())
            't' -> literal("true", JBool(true))
            'f' -> literal("false", JBool(false))
            'n' -> literal("null", JNull)
            else -> number()
        }
    }

    private fun literal(word: String, v: Json): Json {
        // Only the word is matched, so "trueX" passes here and is then rejected as trailing text
        // or a bad separator.
        if (!s.startsWith(word, i)) throw CanonicalError("not JSON")
        i += word.length; return v
    }

    // A repeated name is rejected rather than one of its values silently kept.
    private fun objectValue(depth: Int): Json {
        // depth counts the containers already open: the top level is 0, and the check comes before
        // anything is consumed.
        if (depth >= MAX_DEPTH) throw CanonicalError("nested deeper than 32")
        i++; val fields = LinkedHashMap<String, Json>(); skipSpace()
        // The empty case is taken only here, so "{"a":1,}" fails: after the comma the loop demands
        // a '"'.
        if (i < s.length && s[i] == '}') { i++; return JObj(fields) }
        while (true) {
            skipSpace()
            if (i >= s.length || s[i] != '"') throw CanonicalError("not JSON")
            val key = string(); skipSpace()
            if (i >= s.length || s[i] != ':') throw CanonicalError("not JSON")
            i++; skipSpace()
            // put returns the earlier value for a key, so non-null means the name was already
            // present.
            if (fields.put(key, value(depth + 1)) != null) throw CanonicalError("duplicate key")
            skipSpace()
            if (i >= s.length) throw CanonicalError("not JSON")
            if (s[i] == ',') { i++; continue }
            if (s[i] != '}') throw CanonicalError("not JSON")
            i++; return JObj(fields)
        }
    }

    private fun arrayValue(depth: Int): Json {
        if (depth >= MAX_DEPTH) throw CanonicalError("nested deeper than 32")
        i++; val items = ArrayList<Json>(); skipSpace()
        // After a comma the loop reads a value, so "[1,]" reaches number() with ']' and fails
        // there.
        if (i < s.length && s[i] == ']') { i++; return JArr(items) }
        while (true) {
            skipSpace(); items.add(value(depth + 1)); skipSpace()
            if (i >= s.length) throw CanonicalError("not JSON")
            if (s[i] == ',') { i++; continue }
            if (s[i] != ']') throw CanonicalError("not JSON")
            i++; return JArr(items)
        }
    }

    private fun string(): String {
        i++; val out = StringBuilder()
        while (i < s.length) {
            val c = s[i]
            when {
                c == '"' -> { i++; return out.toString() }
                c == '\\' -> {
                    if (i + 1 >= s.length) throw CanonicalError("not JSON")
                    when (s[i + 1]) {
                        '"' -> out.append('"'); '\\' -> out.append('\\')
                        '/' -> out.append('/'); 'b' -> out.append('\b')
                        'f' -> out.append('\u000C'); 'n' -> out.append('\n')
                        'r' -> out.append('\r'); 't' -> out.append('\t')
                        'u' -> {
                            if (i + 6 > s.length) throw CanonicalError("not JSON")
                            val hex = s.substring(i + 2, i + 6)
                            if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' })
                                throw CanonicalError("not JSON")
                            // This adds 4, and the shared step below adds 2, so the cursor moves
                            // past all six characters of the escape.
                            out.append(hex.toInt(16).toChar()); i += 4
                        }
                        else -> throw CanonicalError("not JSON")        // any other escape
                    }
                    i += 2
                }
                // Raw characters below 0x20 must be escaped inside a string.
                c.code < 0x20 -> throw CanonicalError("not JSON")       // raw control character
                else -> { out.append(c); i++ }
            }
        }
        // Input ran out before the closing quote.
        throw CanonicalError("not JSON")
    }

    private fun number(): Json {
        val start = i
        // Safe to index because value() has already checked that i is within the string.
        if (s[i] == '-') i++
        if (i >= s.length || s[i] !in '0'..'9') throw CanonicalError("not JSON")
        // A leading 0 consumes just one digit, so in "01" the '1' is left over and rejected by the
        // caller.
        if (s[i] == '0') i++ else while (i < s.length && s[i] in '0'..'9') i++
        // Only integers are accepted: a fraction or an exponent is rejected.
        if (i < s.length && (s[i] == '.' || s[i] == 'e' || s[i] == 'E'))
            throw CanonicalError("number is not an integer")
        val text = s.substring(start, i)
        if (text == "-0") throw CanonicalError("negative zero")
        // The digit count is checked before parsing, so an over-long number never reaches toLong.
        if (text.removePrefix("-").length > 16) throw CanonicalError("number is not a safe integer")
        val n = text.toLong()   // at most 16 digits, so it fits a Long
        if (n > MAX_SAFE || n < -MAX_SAFE) throw CanonicalError("number is not a safe integer")
        return JInt(n)
    }
}
