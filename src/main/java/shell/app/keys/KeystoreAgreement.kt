package shell.app.keys

import java.security.PrivateKey
import javax.crypto.KeyAgreement

import shell.protocol.crypto.Agreement
import shell.protocol.crypto.P256

/** ECDH with a private key that stays in the keystore; [public] is the
 *  key's P-256 point. */
class KeystoreAgreement(
    private val key: PrivateKey,
    override val public: ByteArray,
    /** The provider to ask for ECDH, or null for the default one. */
    private val provider: String? = "AndroidKeyStore"
) : Agreement {

    /** The shared secret with [peer], as 32 bytes. A peer that is not a
     *  P-256 point is refused before the provider is asked. */
    override fun z(peer: ByteArray): ByteArray {
        require(P256.isPoint(peer)) { "not a P-256 point" }
        // With null, the first installed provider that supports ECDH and accepts the key is used.
        val ka = if (provider == null) KeyAgreement.getInstance("ECDH")
        else KeyAgreement.getInstance("ECDH", provider)
        // A new KeyAgreement for each call, so calls share no state.
        ka.init(key)
        ka.doPhase(P256.publicKey(peer), true)
        // Read as an unsigned number and written back as exactly 32 bytes.
        return P256.to32(P256.unsigned(ka.generateSecret()))
    }
}
