package shell.protocol.crypto

/** One party's side of a key agreement. */
interface Agreement {
    /** The public key. */
    val public: ByteArray

    /** The shared secret against [peer]. */
    fun z(peer: ByteArray): ByteArray
}
