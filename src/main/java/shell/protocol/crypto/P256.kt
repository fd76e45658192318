package shell.protocol.crypto

import java.math.BigInteger
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import java.security.spec.EllipticCurve

/**
 * NIST P-256 arithmetic on raw 32-byte scalars. Point multiplication is done
 * here with the affine group law; the JDK is only handed the curve's
 * parameters to build key objects.
 */
object P256 {
    val P: BigInteger = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    /**
     * A is -3 mod P, and the doubling slope in add() uses it directly.
     */
    val A: BigInteger = P - BigInteger.valueOf(3)
    val B: BigInteger = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    val N: BigInteger = BigInteger("ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16)

    private val GX = BigInteger("6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16)
    private val GY = BigInteger("4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16)

    /** The same curve as a JDK parameter spec. */
    val params: ECParameterSpec = ECParameterSpec(
        EllipticCurve(ECFieldFp(P), A, B),
        ECPoint(GX, GY),
        N,
        1,
    )

    /** A JVM BigInteger is signed; a field element is not. */
    fun unsigned(bytes: ByteArray): BigInteger = BigInteger(1, bytes)

    /**
     * Exactly 32 bytes, big-endian; a short encoding is left-padded with zeros.
     */
    fun to32(n: BigInteger): ByteArray {
        val raw = n.toByteArray()
        // A value with the top bit clear and no leading zero bytes is already exactly 32 bytes.
        if (raw.size == 32) return raw
        // A BigInteger's sign bit costs a byte whenever the top bit is set.
        if (raw.size == 33 && raw[0].toInt() == 0) return raw.copyOfRange(1, 33)
        // Anything still 33 bytes or longer is at least 2^256, so it fails here rather than being
        // truncated.
        require(raw.size < 32) { "integer wider than 32 bytes" }
        // A 31-byte value gets one leading zero. Zero encodes as one byte and comes out as 32 zero
        // bytes.
        return ByteArray(32 - raw.size) + raw
    }

    /** SEC1 uncompressed point: 0x04 || x || y. */
    fun isPoint(pub: ByteArray?): Boolean {
        if (pub == null || pub.size != 65 || pub[0] != 0x04.toByte()) return false
        val x = unsigned(pub.copyOfRange(1, 33))
        val y = unsigned(pub.copyOfRange(33, 65))
        // Without this, x + P would satisfy the equation mod P and alias x.
        if (x >= P || y >= P) return false
        // The point at infinity has no 65-byte form, so a point that passes this is always a
        // finite point.
        return (y * y).mod(P) == (x * x * x + A * x + B).mod(P)
    }

    fun publicKey(pub: ByteArray): PublicKey {
        require(isPoint(pub)) { "not a P-256 point" }
        val w = ECPoint(unsigned(pub.copyOfRange(1, 33)), unsigned(pub.copyOfRange(33, 65)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(w, params))
    }

    fun privateKey(d: ByteArray): PrivateKey {
        val s = unsigned(d)
        // The range is 1..N-1: zero is not a key, and N or more is not reduced.
        require(d.size == 32 && s.signum() > 0 && s < N) { "not a P-256 scalar" }
        return KeyFactory.getInstance("EC").generatePrivate(ECPrivateKeySpec(s, params))
    }

    /**
     * Q = d*G, by double-and-add in affine coordinates. Not constant-time.
     */
    fun publicOf(d: ByteArray): ByteArray {
        val scalar = unsigned(d)
        require(d.size == 32 && scalar.signum() > 0 && scalar < N) { "not a P-256 scalar" }
        // At loop step i, base is 2^i * G.
        var base: Pair<BigInteger, BigInteger>? = GX to GY
        var q: Pair<BigInteger, BigInteger>? = null
        var k = scalar
        while (k.signum() != 0) {
            // For d = 5 (binary 101), q = G + 4G.
            if (k.testBit(0)) q = add(q, base)
            base = add(base, base)
            k = k.shiftRight(1)
        }
        // q is non-null because 0 < scalar < N and G has order N.
        val (x, y) = q!!
        return byteArrayOf(0x04) + to32(x) + to32(y)
    }

    /** Affine addition; null is the point at infinity. */
    private fun add(p1: Pair<BigInteger, BigInteger>?, p2: Pair<BigInteger, BigInteger>?): Pair<BigInteger, BigInteger>? {
        if (p1 == null) return p2
        if (p2 == null) return p1
        val (x1, y1) = p1
        val (x2, y2) = p2
        // Equal x with y1 == y2 means doubling, and the tangent is used.
        val s = if (x1 == x2) {
            // Equal x with y2 = -y1 means the two points are opposite, so the sum is infinity.
            if ((y1 + y2).mod(P).signum() == 0) return null
            ((x1 * x1 * BigInteger.valueOf(3) + A) * (y1.shiftLeft(1)).modInverse(P)).mod(P)
        } else {
            ((y2 - y1) * (x2 - x1).modInverse(P)).mod(P)
        }
        val x3 = (s * s - x1 - x2).mod(P)
        val y3 = (s * (x1 - x3) - y1).mod(P)
        return x3 to y3
    }
}
