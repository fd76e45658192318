package shell.app.ui

/**
 * The entry of an on-screen code-character auth value, in memory only.
 */
class CodePadModel(private val size: Int = SHEET_B) : PadModel {
    private val chars = CharArray(size)
    var length = 0
        private set

    override fun press(c: Char) {
        // Any character outside this set, lowercase letters included, throws rather than being
        // ignored.
        require(c in "0123456789ABCDEFGHJKMNPQRSTVWXYZ") { "a code character" }
        // Presses beyond size are dropped silently.
        if (length < size) {
            chars[length++] = c
        }
    }

    override fun back() {
        if (length > 0) {
            chars[--length] = 0.toChar()
        }
    }

    override val ready: Boolean get() = length == size

    override val shown: String get() {
        // With length 12: whole is 10, shown as "•••••-•••••-" followed by the last two characters
        // unmasked.
        val whole = (length / GROUP) * GROUP
        val groups = List(whole / GROUP) { "•".repeat(GROUP) }
        val partial = chars.takeIf { length > whole }?.let { String(it, whole, length - whole) }
        return (groups + listOfNotNull(partial)).joinToString("-")
    }

    /**
     * The entered characters; the pad is cleared afterwards.
     */
    fun take(): CharArray = chars.copyOf(length).also { clear() }

    override fun clear() {
        chars.fill(0.toChar())
        length = 0
    }

    companion object {
        /** The characters shown per masked group. */
        const val GROUP = 5

        /** The default code length. */
        const val SHEET_B = 55
    }
}
