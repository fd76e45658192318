package shell.app.ui

/**
 * What a key pad's buffer owes, whatever it is collecting.
 */
interface PadModel {
    fun press(c: Char)
    fun back()
    fun clear()
    /**
     * Shown is what the display draws; ready alone enables OK.
     */
    val shown: String
    val ready: Boolean
}
