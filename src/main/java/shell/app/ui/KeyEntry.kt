package shell.app.ui

/**
 * Turns typed text into a key value.
 */
object KeyEntry {
    /** The most UTF-8 bytes a key value may be. */
    const val MAX_BYTES = 65_536

    /**
     * The trimmed value if it is one byte to [MAX_BYTES] long, else null.
     */
    fun valueOf(text: CharSequence?): ByteArray? {
        // Null or blank text yields null; size counts UTF-8 bytes, not characters.
        val value = text?.toString()?.trim().orEmpty().toByteArray()
        return value.takeIf { it.size in 1..MAX_BYTES }
    }
}
