package shell.protocol.crypto

import java.math.BigInteger
import java.security.Signature

// ECDSA P-256 SHA-256.
//
// The parser is strict: definite-length SEQUENCE of exactly two INTEGERs,
// canonical INTEGERs, and both components in `1..n-1`.
object Ecdsa {
    /** `(r, s)` from a DER signature. `null` for anything else, or for a
     *  component outside `1..n-1`. */
    fun parseDer(der: ByteArray): Pair<BigInteger, BigInteger>? {
        // SEQUENCE, definite, short length, exactly covering the rest.
        if (der.size < 8 || der[0].toInt() != 0x30) return null
        val seqLen = der[1].toInt() and 0xff
        // Only the short length form is accepted. Valid P-256 signatures need at most 2 + 2 × (2 +
        // 33) = 72 bytes, well below 0x80.
        if (seqLen >= 0x80 || seqLen + 2 != der.size) return null
        var pos = 2
        fun readInt(): BigInteger? {
            // 0x02, definite short length, 1..33 content bytes, canonical.
            if (pos + 2 > der.size || der[pos].toInt() != 0x02) return null
            val len = der[pos + 1].toInt() and 0xff
            // 33 bytes allows a 32-byte value whose top bit is set, behind its required 0x00.
            if (len < 1 || len > 33 || pos + 2 + len > der.size) return null
            val content = der.copyOfRange(pos + 2, pos + 2 + len)
            if (content[0].toInt() and 0x80 != 0) return null // negative
            // A leading zero is allowed only when the next byte has its top bit set. Otherwise the
            // same integer has a shorter encoding.
            if (len > 1 && content[0].toInt() == 0 && content[1].toInt() and 0x80 == 0) {
                return null // redundant leading zero
            }
            pos += 2 + len
            return BigInteger(1, content)
        }
        val r = readInt() ?: return null
        val s = readInt() ?: return null
        // Trailing bytes after s are rejected, so each (r, s) has exactly one accepted encoding.
        if (pos != der.size) return null
        if (!(isValidScalar(r) && isValidScalar(s))) return null
        return r to s
    }

    // ASN.1 INTEGERs are signed and may be zero-padded past 256 bits, so the
    // parser does not constrain component size — this predicate does.
    private fun isValidScalar(n: BigInteger): Boolean = n.signum() > 0 && n < P256.N

    /** Verifies a DER signature over SHA-256(message). False on any failure. */
    fun verify(
        pub: ByteArray?,
        message: ByteArray,
        der: ByteArray?,
    ): Boolean {
        if (pub == null || der == null || !P256.isPoint(pub)) return false
        // Reject non-canonical encodings before the JCA sees them: some
        // providers tolerate laxer forms, and the rule must not depend on
        // which provider is installed.
        if (parseDer(der) == null) return false
        return try {
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(P256.publicKey(pub))
            sig.update(message)
            sig.verify(der)
        } catch (_: Exception) {
            false
        }
    }

    /** Signs as SHA-256(message). DER output. */
    fun sign(
        d: ByteArray,
        message: ByteArray,
    ): ByteArray {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(P256.privateKey(d))
        sig.update(message)
        return sig.sign()
    }

    private fun derInt(n: BigInteger): ByteArray {
        // A 0x00 is prepended when the top bit is set, so a value in 1..n-1 takes at most 33
        // bytes. The single length bytes here hold only below 128.
        val c = n.toByteArray() // minimal two's-complement
        return byteArrayOf(0x02, c.size.toByte()) + c
    }

    /** Encode `(r, s)` as DER. */
    fun der(
        r: BigInteger,
        s: BigInteger,
    ): ByteArray {
        val content = derInt(r) + derInt(s)
        return byteArrayOf(0x30, content.size.toByte()) + content
    }
}
