// Stand-in for the Android Keystore (see README): a JCA provider named "AndroidKeyStore" holding
// keys in memory at the TEE security level. EC keys come with an attestation chain (the key's
// certificate carrying its challenge and level, under the stand-in's own root); AES keys seal and
// open with AES-GCM; keys made with user authentication refuse to sign with
// UserNotAuthenticatedException until the owner prompt succeeded within the key's validity.
package shell.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.security.spec.KeySpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyAgreement
import javax.crypto.KeyAgreementSpi
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactorySpi
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.ASN1ObjectIdentifier

class StandInKeyStore : Provider(NAME, "1.0", "the Android Keystore, played in memory") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyPairGenerator.EC", PairMaker::class.java.name)
        put("KeyGenerator.AES", AesMaker::class.java.name)
        put("KeyFactory.EC", EcInfos::class.java.name)
        put("SecretKeyFactory.AES", Infos::class.java.name)
        put("Signature.SHA256withECDSA", Signer::class.java.name)
        put("KeyAgreement.ECDH", Agreer::class.java.name)
        put("Cipher.AES/GCM/NoPadding", Sealer::class.java.name)
    }

    /** One key held: the real key inside, how it was made, and its chain for EC keys. */
    class Entry(val spec: KeyGenParameterSpec, val private: PrivateKey?, val secret: SecretKey?, val chain: Array<Certificate>?)

    /** What the app holds of a private key: a handle only this provider can use. */
    class Handle(val alias: String) : PrivateKey {
        override fun getAlgorithm() = "EC"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /** What the app holds of a secret key. */
    class SecretHandle(val alias: String) : SecretKey {
        override fun getAlgorithm() = "AES"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            entries[alias]?.let { if (it.secret != null) SecretHandle(alias) else Handle(alias) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.chain?.clone()
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.chain?.first()
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    }

    class PairMaker : java.security.KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            // The key is always P-256, whatever key size or curve the spec names, unlike Android,
            // which follows the spec.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val leaf = certificate("key", pair.public, ROOT_NAME, root.private, false, s.attestationChallenge)
            entries[s.keystoreAlias] = Entry(s, pair.private, null, arrayOf(leaf, rootCertificate))
            return KeyPair(pair.public, Handle(s.keystoreAlias))
        }
    }

    class AesMaker : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            // Without a size in the spec, the key has 256 bits, unlike Android, which defaults AES
            // keys to 128. Block modes and paddings named in the spec are never enforced.
            val key = KeyGenerator.getInstance("AES").apply { init(if (s.keySize > 0) s.keySize else 256) }.generateKey()
            entries[s.keystoreAlias] = Entry(s, null, key, null)
            return SecretHandle(s.keystoreAlias)
        }
    }

    /** KeyInfo of a held secret key, as the keystore reports it: inside the TEE. */
    class Infos : SecretKeyFactorySpi() {
        override fun engineGenerateSecret(keySpec: KeySpec?): SecretKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: SecretKey?): SecretKey = throw UnsupportedOperationException()
        override fun engineGetKeySpec(key: SecretKey?, keySpec: Class<*>?): KeySpec = info(key)
    }

    /** KeyInfo of a held private key. */
    class EcInfos : java.security.KeyFactorySpi() {
        override fun engineGeneratePublic(keySpec: KeySpec?): java.security.PublicKey = throw UnsupportedOperationException()
        override fun engineGeneratePrivate(keySpec: KeySpec?): PrivateKey = throw UnsupportedOperationException()
        override fun engineTranslateKey(key: Key?): Key = throw UnsupportedOperationException()
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec?> engineGetKeySpec(key: Key?, keySpec: Class<T>?): T = info(key) as T
    }

    class Signer : SignatureSpi() {
        private val real = Signature.getInstance("SHA256withECDSA", "SunEC")
        override fun engineInitSign(privateKey: PrivateKey?) {
            val entry = held(privateKey)
            // Only the time since authenticated() is checked, and only at init. A key with a
            // validity of 0 seconds fails here unless that call ran in the same millisecond. On
            // Android, such a key initialises and is unlocked for each operation by a prompt.
            if (entry.spec.isUserAuthenticationRequired &&
                System.currentTimeMillis() - authenticatedAt > entry.spec.userAuthenticationValidityDurationSeconds * 1000L
            ) throw UserNotAuthenticatedException("the owner has not confirmed lately")
            real.initSign(entry.private)
        }
        override fun engineInitVerify(publicKey: java.security.PublicKey?) = throw InvalidKeyException("signing only")
        override fun engineUpdate(b: Byte) = real.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = real.update(b, off, len)
        override fun engineSign(): ByteArray = real.sign()
        override fun engineVerify(sigBytes: ByteArray?) = throw IllegalStateException("signing only")
        @Deprecated("JCA") override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        @Deprecated("JCA") override fun engineGetParameter(param: String?): Any? = null
    }

    class Agreer : KeyAgreementSpi() {
        private val real = KeyAgreement.getInstance("ECDH", "SunEC")
        override fun engineInit(key: Key?, random: SecureRandom?) = real.init(held(key).private)
        override fun engineInit(key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) = real.init(held(key).private)
        override fun engineDoPhase(key: Key?, lastPhase: Boolean): Key? = real.doPhase(key, lastPhase)
        override fun engineGenerateSecret(): ByteArray = real.generateSecret()
        override fun engineGenerateSecret(sharedSecret: ByteArray, offset: Int): Int = real.generateSecret(sharedSecret, offset)
        override fun engineGenerateSecret(algorithm: String?): SecretKey = real.generateSecret(algorithm)
    }

    class Sealer : CipherSpi() {
        private val real = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE")
        override fun engineSetMode(mode: String?) {}
        override fun engineSetPadding(padding: String?) {}
        override fun engineGetBlockSize() = 16
        override fun engineGetOutputSize(inputLen: Int) = real.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = real.iv
        override fun engineGetParameters(): AlgorithmParameters? = real.parameters
        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) = real.init(opmode, held(key).secret)
        /**
         * A caller-given IV is passed through when encrypting, unlike Android, which refuses one
         * unless randomized encryption was turned off in the spec.
         */
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) =
            real.init(opmode, held(key).secret, params)
        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
            real.init(opmode, held(key).secret, params)
        override fun engineUpdate(input: ByteArray?, off: Int, len: Int): ByteArray? = real.update(input, off, len)
        override fun engineUpdate(input: ByteArray?, off: Int, len: Int, output: ByteArray?, outOff: Int) = real.update(input, off, len, output, outOff)
        override fun engineUpdateAAD(src: ByteArray?, offset: Int, len: Int) = real.updateAAD(src, offset, len)
        override fun engineUpdateAAD(src: ByteBuffer?) = real.updateAAD(src)
        override fun engineDoFinal(input: ByteArray?, off: Int, len: Int): ByteArray = real.doFinal(input, off, len)
        override fun engineDoFinal(input: ByteArray?, off: Int, len: Int, output: ByteArray?, outOff: Int) = real.doFinal(input, off, len, output, outOff)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private const val ROOT_NAME = "stand-in keystore attestation root"

        /** The Android attestation extension, holding the challenge and the security level. */
        private val ATTESTATION = ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17")

        private val entries = java.util.concurrent.ConcurrentHashMap<String, Entry>()

        @Volatile
        private var authenticatedAt = 0L

        private val root = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        private val rootCertificate = certificate(ROOT_NAME, root.public, ROOT_NAME, root.private, true, null)

        /** Puts the stand-in, empty, in place of any other provider of the name. */
        fun install() {
            entries.clear()
            authenticatedAt = 0L
            Security.removeProvider(NAME)
            Security.addProvider(StandInKeyStore())
        }

        /** The owner confirmed it is them, just now. */
        fun authenticated() { authenticatedAt = System.currentTimeMillis() }

        private fun held(key: Key?): Entry = when (key) {
            is Handle -> entries[key.alias]
            is SecretHandle -> entries[key.alias]
            else -> null
        } ?: throw InvalidKeyException("not a key of the Android Keystore")

        private fun info(key: Key?): KeyInfo {
            val entry = held(key)
            val spec = entry.spec
            val ctor = KeyInfo::class.java.constructors.maxBy { it.parameterCount }
            val args = ctor.parameterTypes.mapIndexed { i, type ->
                when {
                    i == 0 -> (key as? Handle)?.alias ?: (key as SecretHandle).alias
                    i == 1 -> true
                    i == 3 -> 256
                    i == 7 -> spec.purposes
                    i == 12 -> spec.isUserAuthenticationRequired
                    i == 13 -> spec.userAuthenticationValidityDurationSeconds
                    i == 14 -> spec.userAuthenticationType
                    // The security level is always TEE. Every field not set above gets false, 0,
                    // an empty array or null for every key, unlike Android, which fills them from
                    // the key's stored properties.
                    i == ctor.parameterCount - 2 -> KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                    type == Boolean::class.javaPrimitiveType -> false
                    type == Int::class.javaPrimitiveType -> 0
                    type == Array<String>::class.java -> emptyArray<String>()
                    else -> null
                }
            }
            return ctor.newInstance(*args.toTypedArray()) as KeyInfo
        }

        private fun certificate(subject: String, key: java.security.PublicKey, issuer: String, signer: PrivateKey, ca: Boolean,
                                challenge: ByteArray?) = certificate(subject, key, issuer, signer, ca) {
            if (!ca) {
                // attestationVersion, attestationSecurityLevel (TEE), keymasterVersion, keymasterSecurityLevel,
                // attestationChallenge, uniqueId, softwareEnforced, teeEnforced
                val description = ASN1EncodableVector().apply {
                    // The versions here are fixed, and uniqueId and both authorization lists are
                    // empty for every key, unlike Android, which lists the key's properties in
                    // them.
                    add(ASN1Integer(300)); add(ASN1Enumerated(1)); add(ASN1Integer(300)); add(ASN1Enumerated(1))
                    add(DEROctetString(challenge ?: ByteArray(0))); add(DEROctetString(ByteArray(0)))
                    add(DERSequence()); add(DERSequence())
                }
                addExtension(ATTESTATION, false, DERSequence(description))
            }
        }
    }
}
