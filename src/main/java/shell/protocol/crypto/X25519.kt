/*
 * Derives an X25519 public key from a 32-byte private scalar, with field elements held as sixteen
 * 16-bit limbs in LongArrays. publicOf clamps a copy of the scalar and runs a constant-time
 * Montgomery ladder from u = 9. It then inverts Z and packs the u-coordinate into 32 little-endian
 * bytes. carry, mul, inv and pack keep values reduced modulo 2^255-19.
 */
package shell.protocol.crypto

/**
 * Pure X25519 public-key derivation: a Montgomery ladder over GF(2^255-19) with sixteen
 * 16-bit limbs. Scratch buffers are wiped after use.
 */
object X25519 {
    private const val LIMBS = 16

    /** The X25519 public key (u-coordinate) of a 32-byte private scalar. */
    fun publicOf(key: ByteArray): ByteArray {
        require(key.size == 32) { "an X25519 private key is 32 bytes" }
        val k = key.copyOf()
        // Clamping clears bit 255, sets bit 254 and clears the low three bits.
        k[31] = ((k[31].toInt() and 127) or 64).toByte()
        k[0] = (k[0].toInt() and 248).toByte()
        val u = LongArray(LIMBS); u[0] = 9
        val x2 = LongArray(LIMBS); var x3 = u.copyOf(); val z2 = LongArray(LIMBS); val z3 = LongArray(LIMBS)
        val A = LongArray(LIMBS); val B = LongArray(LIMBS); val T = LongArray(31)
        try {
            x2[0] = 1; z3[0] = 1
            for (i in 254 downTo 0) {
                val bit = ((k[i ushr 3].toInt() ushr (i and 7)) and 1).toLong()
                sel(x2, x3, bit); sel(z2, z3, bit)
                add(A, x2, z2); sub(x2, x2, z2); add(z2, x3, z3); sub(x3, x3, z3)
                mul(z3, A, A, T); mul(B, x2, x2, T); mul(x2, z2, x2, T); mul(z2, x3, A, T)
                add(A, x2, z2); sub(x2, x2, z2); mul(x3, x2, x2, T); sub(z2, z3, B)
                mul(x2, z2, A24, T); add(x2, x2, z3); mul(z2, z2, x2, T)
                mul(x2, z3, B, T); mul(z3, x3, u, T); mul(x3, A, A, T)
                sel(x2, x3, bit); sel(z2, z3, bit)
            }
            inv(z2, z2, A, T)
            mul(x2, x2, z2, T)
            return pack(x2, x3)
        } finally {
            k.fill(0); T.fill(0)
            listOf(u, x2, x3, z2, z3, A, B).forEach { it.fill(0) }
        }
    }

    private fun carry(o: LongArray) {
        for (i in 0 until LIMBS) {
            o[i] += 65536L
            val c = o[i] shr 16
            // A carry out of limb 15 is worth 2^256, which is 38 mod p, so it returns to limb 0 as
            // 38(c-1). The 2^16 added first, then the 1 taken back from c, keeps negative limbs
            // right.
            o[if (i < 15) i + 1 else 0] += c - 1 + (if (i == 15) 37 * (c - 1) else 0)
            o[i] -= c shl 16
        }
    }

    /**
     * If b is 1, c is all ones and p and q swap; if b is 0, c is zero and nothing changes, with no
     * branch on the bit.
     */
    private fun sel(p: LongArray, q: LongArray, b: Long) {
        val c = (b - 1).inv()
        for (i in 0 until LIMBS) { val t = c and (p[i] xor q[i]); p[i] = p[i] xor t; q[i] = q[i] xor t }
    }

    private fun add(o: LongArray, a: LongArray, b: LongArray) { for (i in 0 until LIMBS) o[i] = a[i] + b[i] }
    private fun sub(o: LongArray, a: LongArray, b: LongArray) { for (i in 0 until LIMBS) o[i] = a[i] - b[i] }

    private fun mul(o: LongArray, a: LongArray, b: LongArray, t: LongArray) {
        t.fill(0)
        for (i in 0 until LIMBS) for (j in 0 until LIMBS) t[i + j] += a[i] * b[j]
        for (i in 0 until 15) t[i] += 38 * t[i + 16]
        for (i in 0 until LIMBS) o[i] = t[i]
        t.fill(0)
        carry(o); carry(o)
    }

    private fun inv(o: LongArray, x: LongArray, c: LongArray, t: LongArray) {
        x.copyInto(c)
        for (a in 253 downTo 0) {
            mul(c, c, c, t)
            // Skipping the multiply at bits 4 and 2 gives exponent 2^255-21 = p-2, which is the
            // inverse by Fermat.
            if (a != 2 && a != 4) mul(c, c, x, t)
        }
        c.copyInto(o)
        c.fill(0L)
    }

    private fun pack(n: LongArray, m: LongArray): ByteArray {
        val o = n.copyOf()
        try {
            carry(o); carry(o); carry(o)
            for (j in 0 until 2) {
                // Trial subtraction of p, whose low limb is 65517 and top limb 32767. sel keeps
                // the difference only if the final borrow b is 0.
                m[0] = o[0] - 65517L
                for (i in 1 until 15) { m[i] = o[i] - 65535L - ((m[i - 1] shr 16) and 1); m[i - 1] = m[i - 1] and 0xFFFFL }
                m[15] = o[15] - 32767L - ((m[14] shr 16) and 1)
                val b = ((m[15] shr 16) and 1)
                m[14] = m[14] and 0xFFFFL
                sel(o, m, 1 - b)
            }
            val out = ByteArray(32)
            for (i in 0 until LIMBS) { out[2 * i] = (o[i] and 0xFF).toByte(); out[2 * i + 1] = (o[i] shr 8).toByte() }
            return out
        } finally {
            o.fill(0L); m.fill(0L)
        }
    }

    /**
     * 56129 + 65536 = 121665, which is (486662-2)/4.
     */
    private val A24 = LongArray(LIMBS).apply { this[0] = 56129; this[1] = 1 }
}
