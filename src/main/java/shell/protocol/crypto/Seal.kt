/*
 * Seals bytes to one P-256 public key and opens such envelopes. seal does ECDH from a fresh
 * ephemeral key, runs HKDF salted with both public keys and labelled by purpose, and uses GCM with
 * the canonical aad bytes. The JSON envelope carries the aad in clear beside the ciphertext. open
 * checks shape, purpose and recipient id first, then derives the same keys so GCM verifies both
 * ciphertext and aad.
 */
package shell.protocol.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyAgreement
import javax.crypto.NoSuchPaddingException
import shell.protocol.check.bytesOf
import shell.protocol.check.check
import shell.protocol.check.exactKeys
import shell.protocol.check.hex64
import shell.protocol.check.isObj
import shell.protocol.check.isOne
import shell.protocol.check.isText
import shell.protocol.check.safeBytes
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str

/**
 * One-way seal to a P-256 recipient: an ephemeral ECDH agreement, an HKDF bound to the purpose,
 * and GCM over the plaintext with the canonical [aad] bytes as associated data.
 */
object Seal {
    const val COPY_CONTENT = "bridge/1/copy-content"
    const val SHARE_WRAP = "bridge/1/share-wrap"
    const val VAULT_DOC = "bridge/1/vault-doc"

    /**
     * seal refuses any purpose not listed here, and envelopeShape rejects envelopes that name one.
     */
    val PURPOSES = listOf(
        "answer", "card", "copy-key", "diagnostic", "inbox", "pin", "pin-new", "restore",
        "session-pin", "setup-pin", "share", "unlock", "unlock-vault", "value", "vault-key",
    )

    /**
     * For purpose "pin" the info is the ASCII bytes of bridge/1/seal/pin, so keys derived for one
     * purpose never match another.
     */
    fun info(purpose: String): ByteArray = ("bridge/1/seal/$purpose").toByteArray(Charsets.US_ASCII)

    /**
     * The salt is epk followed by the recipient key, which ties the 44 derived bytes to this pair
     * of keys; seal and open pass them in that order.
     */
    fun sealKeys(z: ByteArray, epk: ByteArray, recipient: ByteArray, purpose: String): Kdf.GcmKeys {
        val salt = epk + recipient
        return Kdf.keys(Kdf.hkdf(z, salt, info(purpose), 44))
    }

    fun symmetricKeys(secret: ByteArray, salt: ByteArray, info: String): Kdf.GcmKeys =
        Kdf.keys(Kdf.hkdf(secret, salt, info.toByteArray(Charsets.US_ASCII), 44))

    /** Seal [plaintext] to [to] under [purpose], binding [aad]. */
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun seal(to: ByteArray, purpose: String, aad: Json, plaintext: ByteArray, ephemeral: Agreement): Json {
        require(purpose in PURPOSES) { "unknown purpose $purpose" }
        val shared = ephemeral.z(to)
        val ct = Kdf.gcmSeal(sealKeys(shared, ephemeral.public, to, purpose), canonicalBytes(aad), plaintext)
        // "to" is the recipient key id, and "epk" is the 65-byte point the recipient needs to
        // repeat the agreement.
        return obj(
            "t" to "sealed".j, "v" to 1.j, "p" to purpose.j, "to" to kidOf(to).j,
            "epk" to B64u.encode(ephemeral.public).j, "aad" to aad, "ct" to B64u.encode(ct).j,
        )
    }

    /** A fresh ephemeral P-256 agreement. */
    fun fresh(): Agreement {
        val gen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val kp = gen.generateKeyPair()
        val pub = (kp.public as ECPublicKey).w
        // Uncompressed SEC1 form: a 4 prefix, then X and Y each padded to 32 bytes, 65 bytes in
        // all.
        val publicKey = byteArrayOf(4) + P256.to32(pub.affineX) + P256.to32(pub.affineY)
        return object : Agreement {
            override val public: ByteArray = publicKey
            override fun z(peer: ByteArray): ByteArray {
                require(P256.isPoint(peer)) { "not a P-256 point" }
                val ka = KeyAgreement.getInstance("ECDH")
                ka.init(kp.private)
                ka.doPhase(P256.publicKey(peer), true)
                // The secret is normalised to exactly 32 bytes, so the HKDF input length stays
                // fixed.
                return P256.to32(P256.unsigned(ka.generateSecret()))
            }
        }
    }

    fun envelopeShape(env: Json?): Boolean {
        // Both missing and extra fields make the shape fail.
        if (!exactKeys(env, "t", "v", "p", "to", "epk", "aad", "ct")) return false
        if (env.get("t").str == "sealed" && isOne(env.get("v")) && env.get("p").str in PURPOSES &&
            hex64(env.get("to"))
        ) {
            val ct = bytesOf(env.get("ct"))
            val aad = env.get("aad")
            // The ciphertext must at least hold the 16-byte GCM tag.
            if (bytesOf(env.get("epk"), 65) != null && ct != null && ct.size >= 16 && isObj(aad) &&
                isText(aad.get("t")) && isOne(aad.get("v")) && safeBytes(aad) != null
            ) return true
        }
        return false
    }

    /** Open a sealed envelope under [recipient], enforcing the expected [purpose]. */
    fun open(env: Json?, recipient: Agreement, purpose: String): ByteArray {
        // Structural and routing checks run before any key agreement, so a malformed or
        // misaddressed envelope fails without using the private key.
        check(envelopeShape(env), "envelope-shape")
        check(env.get("p").str == purpose, "envelope-purpose")
        check(env.get("to").str == kidOf(recipient.public), "envelope-recipient")
        val epk = bytesOf(env.get("epk"), 65)!!
        val shared = if (P256.isPoint(epk)) recipient.z(epk) else null
        check(shared != null, "envelope-point")
        // GCM yields null if the ciphertext or the canonical aad bytes changed, so an edited aad
        // field fails as envelope-auth.
        val ok = Kdf.gcmOpen(
            sealKeys(shared ?: ByteArray(32), epk, recipient.public, purpose),
            canonicalBytes(env.get("aad")!!),
            bytesOf(env.get("ct"))!!,
        )
        check(ok != null, "envelope-auth")
        return ok ?: ByteArray(0)
    }
}
