package shell.protocol.device

import shell.protocol.check.isName
import shell.protocol.check.kidOfB64
import shell.protocol.check.n
import shell.protocol.json.JInt
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.bool
import shell.protocol.json.get
import shell.protocol.json.list
import shell.protocol.json.members
import shell.protocol.json.str

// The approval card, as a person reads it. Every word of what is asked is
// shown, an agent's free text in full. A value that cannot be rendered is
// refused, never guessed at.

object CardText {

    /** The card cannot be read as true — a refusal, not "something went wrong". */
    class Unreadable(message: String) : Exception(message)

    sealed interface Part { val text: String }

    /** Wording the operation itself offered — the operation's own mouth. */
    data class Plain(override val text: String) : Part

    /** A named value filled into the wording. */
    data class Arg(val name: String, override val text: String) : Part

    /** An agent's free text: shown in full and marked so a reader knows who spoke. */
    data class Agent(val name: String, override val text: String) : Part

    data class Flag(val name: String, val tower: Boolean)

    data class Review(val role: String, val commit: String?,
        val users: String, val flagged: String)

    data class HwKey(val name: String, val cred: String)

    data class Change(val added: List<HwKey>, val removed: List<HwKey>,
        val keys: List<String>)

    class Text(
        val op: String,
        val cls: String,
        val target: String?,
        val what: List<Part>,
        val flags: List<Flag>,
        val reviews: List<Review>,
        val change: Change?,
        val expires: Long,
    ) {
        /** The whole ask as one sentence. */
        val sentence: String get() = what.joinToString("") { it.text }
    }

    /**
     * Read the text of a card.
     *
     * @throws Unreadable a part the text needs is missing or malformed
     *   (no operation, no words or arguments, an unknown placeholder,
     *   no class, a target that is not a name, or no expiry)
     */
    @Throws(Unreadable::class)
    fun of(card: Json): Text {
        val request = card["request"]
        val spec = card["spec"]
        val op = request["op"]
        val opName = op["name"].str ?: throw Unreadable("the request names no operation")

        // The name is read before this check so a missing name gets its own refusal.
        if (!isName(op["name"]))
            throw Unreadable("the request's operation is not a name")
        // The operation list entry must describe the very operation requested, or the card would
        // show another operation's wording.
        if (spec["name"].str != opName)
            throw Unreadable("the card holds no operation list entry for $opName")

        // The operation's own wording, exactly as a person reads it.
        val words = spec["card"]["en"].str
            ?: throw Unreadable("the operation list gives $opName no words")
        val specArgs = spec["args"].members
            ?: throw Unreadable("the operation list gives $opName no arguments")
        val reqArgs = op["args"].members
            ?: throw Unreadable("the request carries no arguments")

        // The wording read in order: text between placeholders is plain,
        // each placeholder is filled with the request's value.
        val parts = ArrayList<Part>()
        var pos = 0
        // A placeholder runs from "{" to the first "}", so "{a{b}" names the argument "a{b", which
        // must then be one of the operation's arguments.
        for (m in PLACEHOLDER.findAll(words)) {
            // Two placeholders side by side add no empty plain part between them.
            if (m.range.first > pos) parts += Plain(words.substring(pos, m.range.first))
            val argName = m.groupValues[1]
            val argType = specArgs[argName]
                ?: throw Unreadable("the words of $opName name {$argName}, " +
                    "which is none of its arguments")
            val value = reqArgs[argName]
                ?: throw Unreadable("the request carries no $argName")
            val rendered = render(argType, value)
                ?: throw Unreadable("the value of $argName cannot be shown")
            // Only a text argument marked as the agent's is shown as an agent's words; any other
            // value is a plain argument.
            val agent = argType["type"].str == "text" && argType["agent"].bool == true
            parts += if (agent) Agent(argName, rendered) else Arg(argName, rendered)
            // The match range is inclusive, so reading resumes just past the closing brace.
            pos = m.range.last + 1
        }
        // Wording after the last placeholder, or all of it when there is none.
        if (pos < words.length) parts += Plain(words.substring(pos))

        // The request's own flags come first, then those of tower reviews; entries that are not
        // strings are left out.
        val flags = (request["flags"].list ?: emptyList()).mapNotNull { it.str }
            .map { Flag(shown(it), false) } +
            ((card["reviews"].list ?: emptyList()).map { it["body"] }
                .filter { it["role"].str == "tower" }
                .flatMap { it["flags"].list ?: emptyList() }
                .mapNotNull { it.str }
                .map { Flag(shown(it), true) })

        // An absent or null target reads as none; any other target must be a name.
        val target = op["target"]
        return Text(
            op = opName,
            cls = op["class"].str ?: throw Unreadable("the request names no class"),
            target = if (target == null || target is JNull) null
                else if (!isName(target)) throw Unreadable("the request's target is not a name")
                else target.str,
            what = parts,
            flags = flags,
            reviews = (card["reviews"].list ?: emptyList()).map { it["body"] }.map {
                Review(
                    role = it["role"].str ?: throw Unreadable("a review names no role"),
                    commit = it["commit"].str?.let { commit -> shown(commit) },
                    users = shown(it["users"].str ?: throw Unreadable("a review names no users")),
                    flagged = shown(it["flagged"].str ?: throw Unreadable("a review names nothing flagged")),
                )
            },
            change = change(card["change"]),
            expires = request["expires"].n ?: throw Unreadable("the request names no expiry"),
        )
    }

    /** Render one value by its declared type, or null when it cannot be shown. */
    private fun render(type: Json, value: Json): String? {
        // A null value reads "none" whatever its declared type.
        if (value is JNull) return "none"
        when (type["type"].str) {
            "envelope" -> return "sealed"
            "device-keys" -> return kidOfB64(value["sign"])   // kid of the key, never its bytes
            "int" -> return (value as? JInt)?.value?.toString()
        }
        // Every other type must be a string; any other value cannot be shown, so the card is
        // refused.
        return value.str?.let { shown(it) }
    }

    /** Whether a codepoint is a control, format, line or paragraph separator, or surrogate. */
    private fun hides(cp: Int): Boolean =
        when (Character.getType(cp).toByte()) {
            // Character.getType returns an Int while these constants are Bytes, hence the toByte
            // above.
            Character.CONTROL, Character.FORMAT,
            Character.LINE_SEPARATOR, Character.PARAGRAPH_SEPARATOR,
            Character.SURROGATE -> true
            else -> false
        }

    /** Hidden characters shown as [U+XXXX]; other text is returned as is. */
    fun shown(s: String): String {
        // Most text has nothing hidden and is returned unchanged.
        if (s.codePoints().noneMatch(::hides)) return s
        return buildString {
            // Code points keep a surrogate pair together; a lone surrogate is shown as hidden.
            s.codePoints().forEach { cp ->
                if (hides(cp)) {
                    // Tab becomes "[U+0009]"; padding only fills to four digits, so U+E0001
                    // becomes "[U+E0001]".
                    append("[U+").append(Integer.toHexString(cp).uppercase().padStart(4, '0')).append(']')
                } else {
                    appendCodePoint(cp)
                }
            }
        }
    }

    /** A missing or null change reads as none. */
    private fun change(c: Json?): Change? {
        if (c == null || c is JNull) return null
        fun keys(j: Json?): List<HwKey> = (j.list ?: emptyList()).map {
            HwKey(shown(it["name"].str ?: throw Unreadable("a key names no name")),
                it["cred"].str ?: throw Unreadable("a key names no credential"))
        }
        return Change(
            added = keys(c["added"]),
            removed = keys(c["removed"]),
            keys = (c["keys"].list ?: emptyList()).map { it.str ?: throw Unreadable("a key is not named") },
        )
    }

    private val PLACEHOLDER = Regex("\\{([^}]*)\\}")
}
