package shell.protocol.crypto

/**
 * A raw P-256 scalar held in memory and used directly for signing and key
 * agreement.
 */
class ScalarKey(private val d: ByteArray) : Signer, Agreement {
    /** The P-256 public point, derived from the scalar on construction. */
    override val public: ByteArray = P256.publicOf(d)

    /**
     * public was fixed at construction, so it stays valid after clear(). d is not, and it is
     * passed here as is.
     */
    override fun sign(message: ByteArray): ByteArray = Ecdsa.sign(d, message)

    override fun z(peer: ByteArray): ByteArray = Kdf.ecdh(d, peer)

    /** Best effort, as ever on a JVM ([d] may survive a GC). */
    fun clear() = d.fill(0)
}
