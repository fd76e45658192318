package shell.app.keys

import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey

import shell.protocol.crypto.P256
import shell.protocol.crypto.Signer

/** A signer whose private key stays in the keystore; each signature opens
 *  its own Signature. */
class KeystoreSigner(
    private val key: PrivateKey,
    override val public: ByteArray
) : Signer {

    /**
     * Signature objects are stateful, so sharing one would mix the updates of concurrent signings.
     */
    private fun begun(): Signature =
        Signature.getInstance("SHA256withECDSA").apply { initSign(key) }

    /** Opens a signing operation ahead of time, so a key that cannot sign
     *  fails before anything else is asked. */
    fun begin() {
        // The Signature is dropped; only a failure of initSign matters here.
        begun()
    }

    /** Signs [message] with SHA256withECDSA. */
    override fun sign(message: ByteArray): ByteArray = begun().run {
        update(message)
        // The JCA returns the ECDSA signature DER-encoded, not as raw r and s.
        sign()
    }
}

/** The uncompressed point of [key]: 0x04 ‖ x ‖ y, each 32 bytes. */
fun pointOf(key: ECPublicKey): ByteArray =
    byteArrayOf(0x04) + P256.to32(key.w.affineX) + P256.to32(key.w.affineY)

