package shell.protocol.make

/** Something that can be tapped: a hardware key that answers an assertion request. */
fun interface Tapper {
    /**
     * Must answer with one of [allow]; Tap.over rejects any other credential.
     */
    fun assert(allow: List<ByteArray>, clientDataHash: ByteArray): Assertion
}
