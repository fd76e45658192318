package shell.app.keys

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecretWrap {

    // Labels under which local secrets are wrapped; each label is its own
    // AEAD context.
    const val PAPERS = "bridge/1/papers"
    const val UNLOCK = "bridge/1/unlock-secret"
    const val WIREGUARD = "bridge/1/wireguard-key"
    /** Label for the recovery peer key. */
    const val RECOVERY_PEER = "bridge/1/recovery-peer-key"

    fun papers(name: String) = "$PAPERS/$name"

    /** The length a secret under each label must have. */
    private fun size(label: String) = when {
        // A sheet-A secret is 48 bytes, a management key under any name is 33, and every other
        // label is 32.
        label == papers("sheet-a") -> 48
        label.startsWith(papers("management-key/")) -> 33
        else -> 32
    }

    /** The label is the AEAD's additional data, so a secret wrapped under
     *  one name cannot be unwrapped under another. */
    fun wrap(key: SecretKey, secret: ByteArray, label: String = UNLOCK): ByteArray {
        val expect = size(label)
        require(secret.size == expect) { "a wrapped ${label} is $expect bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(label.toByteArray(Charsets.UTF_8))
        // No nonce is passed to init, so the provider picks a fresh one. It is read back and
        // stored in front of the output: 12 nonce bytes, the ciphertext, then a 16-byte tag. A
        // 32-byte secret gives 60 bytes.
        val nonce = cipher.iv
        require(nonce.size == 12) { "a 12-byte nonce" }
        return nonce + cipher.doFinal(secret)
    }

    fun unwrap(key: SecretKey, wrapped: ByteArray, label: String = UNLOCK): ByteArray {
        // A 12-byte nonce and a 16-byte tag around the secret.
        val expect = size(label) + 28
        require(wrapped.size == expect) { "a wrapped ${label} is $expect bytes" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the nonce, and the tag is 128 bits.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, wrapped, 0, 12))
        cipher.updateAAD(label.toByteArray(Charsets.UTF_8))
        // A wrong key, a wrong label or altered bytes fail the tag check and throw instead of
        // returning.
        return cipher.doFinal(wrapped, 12, wrapped.size - 12)
    }
}
