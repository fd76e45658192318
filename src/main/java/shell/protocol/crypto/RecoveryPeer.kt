package shell.protocol.crypto

import java.security.MessageDigest

/**
 * The X25519 keypair of the recovery peer.
 *
 * Derived from sheet A's recovery scalar rather than generated fresh, so any
 * device that holds the scalar re-derives the same keypair.
 */
object RecoveryPeer {
    /** Address of the recovery peer. */
    const val ADDRESS = "100.77.252.2"

    /** HKDF info string for the recovery-peer key. */
    const val INFO = "bridge/1/recovery-peer"

    // HKDF-SHA256 with no salt and a 32-byte output: one extract and a single
    // expand block.
    fun okm(scalar: ByteArray): ByteArray {
        require(scalar.size == 32) { "sheet A's recovery scalar is 32 bytes" }
        // An empty key pads to the same all-zero block as a HashLen zero salt.
        val prk = hmac(ByteArray(0), scalar)
        try {
            // This is T(1) = HMAC(PRK, info || 0x01). One 32-byte SHA-256 block covers the whole
            // output, so no T(2) is needed.
            return hmac(prk, INFO.toByteArray(Charsets.US_ASCII), byteArrayOf(1))
        } finally {
            // prk is cleared even if the expand throws.
            prk.fill(0)
        }
    }

    /**
     * The X25519 private key itself: the okm, clamped as X25519 expects (bottom
     * three bits cleared, bit 255 cleared, bit 254 set).
     */
    fun privateOf(scalar: ByteArray): ByteArray = okm(scalar).apply {
        // The low three bits are cleared, so 0xff becomes 0xf8.
        this[0] = (this[0].toInt() and 0xf8).toByte()
        // 0xff becomes 0x7f, and 0x00 becomes 0x40.
        this[31] = ((this[31].toInt() and 0x7f) or 0x40).toByte()
    }

    /**
     * Both halves of the keypair; the caller owns the private half and must
     * clear it. On failure the private half is zeroed before rethrowing.
     */
    fun derive(scalar: ByteArray): Keys {
        val d = privateOf(scalar)
        return try {
            Keys(d, X25519.publicOf(d))
        } catch (e: Throwable) {
            // The caller never receives d on this path, so it is cleared here.
            d.fill(0)
            throw e
        }
    }

    fun publicOf(scalar: ByteArray): ByteArray = publicOf(scalar) {}

    /** Seam for the caller-owned private-half boundary test. */
    internal fun publicOf(scalar: ByteArray, seen: (Keys) -> Unit): ByteArray {
        val keys = derive(scalar)
        // seen runs before the clear, so it sees the live private half.
        seen(keys)
        return try {
            keys.publicKey
        } finally {
            // publicKey is a separate array, so clearing privateKey leaves the returned bytes
            // intact.
            keys.clear()
        }
    }

    class Keys(val privateKey: ByteArray, val publicKey: ByteArray) {
        fun clear() = privateKey.fill(0)
    }

    /**
     * HMAC-SHA256 written out so that every intermediate buffer is zeroed
     * afterwards.
     */
    private fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        // A key longer than one block would need hashing first. Keys here are 0 or 32 bytes.
        require(key.size <= BLOCK)
        val sha = MessageDigest.getInstance("SHA-256")
        val pad = ByteArray(BLOCK)
        var inner: ByteArray? = null
        return try {
            // Key bytes past the key's length count as zero, so an empty key gives an all-0x36
            // pad.
            for (i in 0 until BLOCK) pad[i] = ((if (i < key.size) key[i].toInt() else 0) xor 0x36).toByte()
            sha.update(pad)
            for (p in parts) sha.update(p)
            inner = sha.digest()

            for (i in 0 until BLOCK) pad[i] = ((if (i < key.size) key[i].toInt() else 0) xor 0x5c).toByte()
            sha.update(pad)
            sha.update(inner)
            sha.digest()
        } finally {
            pad.fill(0)
            // inner is still null if the first digest threw.
            inner?.fill(0)
            // This discards any partial state left by a failed update.
            sha.reset()
        }
    }

    private const val BLOCK = 64
}
