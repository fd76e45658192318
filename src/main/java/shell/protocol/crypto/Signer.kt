package shell.protocol.crypto

/** Holds a public key and signs messages with the matching private key. */
interface Signer {
    /** The signer's public key. */
    val public: ByteArray
    /** A signature over [message]. */
    fun sign(message: ByteArray): ByteArray
}
