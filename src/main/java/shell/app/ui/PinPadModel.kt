package shell.app.ui

/** The PIN buffer's length bookkeeping, without Android. */
class PinPadModel(val kind: PinKind) : PadModel {
    /**
     * Sized to the longest allowed PIN; presses past it are dropped.
     */
    private val digits = CharArray(kind.digits.last)
    var length = 0
        private set

    override fun press(c: Char) {
        require(c in '0'..'9') { "a digit" }
        if (length < digits.size) digits[length++] = c
    }

    override fun back() {
        // Overwrites the removed digit so it does not linger in memory.
        if (length > 0) digits[--length] = 0.toChar()
    }

    override val shown get() = "*".repeat(length)
    override val ready get() = length >= kind.digits.first

    /** A copy of the digits, with the buffer cleared; a copy of the wrong length is wiped and refused. */
    fun take(): CharArray {
        // The copy is made before clear() wipes the buffer; the returned array is the caller's.
        val taken = digits.copyOf(length)
        clear()
        // Length never exceeds the maximum, so only a short entry is refused here.
        if (taken.size in kind.digits) return taken
        taken.fill(0.toChar())
        throw IllegalArgumentException("a ${kind} PIN is ${kind.digits.first} to ${kind.digits.last} digits")
    }

    override fun clear() {
        digits.fill(0.toChar())
        length = 0
    }
}
