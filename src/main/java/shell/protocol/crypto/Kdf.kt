package shell.protocol.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// HKDF-SHA256 and AES-GCM.
//
// HKDF is spelled out: extract with an all-zero 32-byte key when the salt is
// empty, expand by counter starting at 1.
object Kdf {
    fun hmac(
        key: ByteArray,
        data: ByteArray,
    ): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // SecretKeySpec rejects an empty key. HMAC zero-pads short keys anyway, so thirty-two
        // zeros give the same result as an empty key.
        mac.init(SecretKeySpec(if (key.isEmpty()) ByteArray(32) else key, "HmacSHA256"))
        return mac.doFinal(data)
    }

    /** Canonical with RFC 5869: empty salt means thirty-two zero bytes. */
    fun hkdf(
        ikm: ByteArray,
        salt: ByteArray,
        info: ByteArray,
        length: Int,
    ): ByteArray {
        val prk = hmac(salt, ikm)
        val okm = ByteArray(length)
        var block = ByteArray(0)
        var pos = 0
        var counter = 1
        while (pos < length) {
            // T(i) = HMAC(PRK, T(i-1) ++ info ++ i), with T(0) empty. The single counter byte
            // limits length to 255 blocks, 8160 bytes.
            block = hmac(prk, block + info + byteArrayOf(counter.toByte()))
            // For length 44, block 1 supplies 32 bytes and block 2 the last 12.
            val n = minOf(block.size, length - pos)
            block.copyInto(okm, pos, 0, n)
            pos += n
            counter += 1
        }
        return okm
    }

    /** A direction's bytes: thirty-two of key, twelve of fixed nonce. */
    class GcmKeys(
        val key: ByteArray,
        val nonce: ByteArray,
    )

    /**
     * okm must be at least 44 bytes; a shorter one makes copyOfRange throw.
     */
    fun keys(okm: ByteArray): GcmKeys =
        GcmKeys(
            key = okm.copyOfRange(0, 32),
            nonce = okm.copyOfRange(32, 44),
        )

    /** AES-GCM seal: ciphertext ++ 16-byte tag. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun gcmSeal(
        k: GcmKeys,
        aad: ByteArray,
        plaintext: ByteArray,
    ): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(k.key, "AES"),
            GCMParameterSpec(128, k.nonce),
        )
        /**
         * The same aad must be passed to gcmOpen, or the tag check fails.
         */
        cipher.updateAAD(aad)
        /**
         * The nonce is fixed per GcmKeys, and GCM requires that one key and nonce pair never seal
         * two different plaintexts.
         */
        return cipher.doFinal(plaintext)
    }

    /** Authenticated open. A wrong tag, wrong key, or truncated input is one
     *  outcome — `null`. */
    fun gcmOpen(
        k: GcmKeys,
        aad: ByteArray,
        ctAndTag: ByteArray,
    ): ByteArray? {
        // Anything shorter than the tag cannot authenticate, so it gets the same null as a bad
        // tag.
        if (ctAndTag.size < 16) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(k.key, "AES"),
                GCMParameterSpec(128, k.nonce),
            )
            cipher.updateAAD(aad)
            cipher.doFinal(ctAndTag)
        } catch (_: AEADBadTagException) {
            null
        }
    }

    /** The ECDH shared secret against [peer], as 32 bytes. A peer that is not
     *  a P-256 point is rejected. */
    fun ecdh(
        d: ByteArray,
        peer: ByteArray,
    ): ByteArray {
        // Checked before the provider sees the point, so an off-curve peer always fails the same
        // way.
        require(P256.isPoint(peer)) { "not a P-256 point" }
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(P256.privateKey(d))
        ka.doPhase(P256.publicKey(peer), true)
        // A P-256 field element occasionally has a leading zero byte, where
        // the provider returns fewer than 32 bytes.
        return P256.to32(P256.unsigned(ka.generateSecret()))
    }
}
