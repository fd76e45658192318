package shell.app.keys

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.UserNotAuthenticatedException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.ProviderException
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import shell.protocol.check.Proto
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.kidOf
import shell.protocol.device.LostGuard
import shell.protocol.json.B64u
import shell.protocol.json.JArr
import shell.protocol.json.Json
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.make.OwnerKey
import shell.protocol.make.RoundKey

/**
 * The device keys the phone keeps in the Android keystore, under
 * aliases derived from [prefix]: the owner sign key, the round
 * key, the agreement key, and the AES keys that seal the unlock
 * secret and the tunnel keys.
 */
class DeviceKeys(
  private val strongBox: Boolean,
  private val secureLock: () -> Boolean,
  private val prefix: String = "bridge.device",
  /** Handed to every [LostGuard] around the sign and round keys. */
  private val marked: () -> Boolean,
) : PhoneKeys, PeerWrap {
  val signAlias = "$prefix.sign"
  val roundAlias = "$prefix.round"
  val agreeAlias = "$prefix.agree"
  val secretAlias = "$prefix.unlock-secret"
  val tunnelAlias = "$prefix.tunnel"
  val papersAlias = "$prefix.papers"

  /** How the phone must treat each key that [create] makes. */
  val bindings: Map<String, Binding> =
    mapOf(
      signAlias to SIGN,
      roundAlias to ROUND,
      agreeAlias to AGREE,
      secretAlias to UNLOCK_SECRET,
      tunnelAlias to TUNNEL,
    )

  /** Which key seals each secret, by its wrap label. */
  val wrapKeys: Map<String, String> =
    mapOf(
      "bridge/1/unlock-secret" to secretAlias,
      "bridge/1/wireguard-key" to tunnelAlias,
      // The recovery peer key is sealed under the tunnel key.
      "bridge/1/recovery-peer-key" to tunnelAlias,
    )

  /**
   * Generates every bound key. Refuses without a secure lock
   * screen, and deletes all keys again if one of them lands
   * outside the hardware its binding demands.
   */
  override fun create(challenge: ByteArray) {
    // This is checked before any key is generated, so a refusal here leaves nothing to roll back.
    if (!secureLock()) throw NoSecureLock()
    for ((alias, binding) in bindings) {
      when (alias) {
        // The challenge goes only into the attestation of the sign, round and agree keys. The AES
        // keys are made without one.
        signAlias, roundAlias -> signKey(alias, challenge, binding)
        agreeAlias -> agreeKey(challenge)
        secretAlias, tunnelAlias -> aesKey(alias, binding)
      }
      // Keys are checked one at a time, right after each is made. A key that misses its binding
      // deletes every bound key, including those made earlier in this loop.
      if (!keeps(binding) { securityLevel(alias) }) {
        // Roll back so a failed creation leaves no keys behind.
        delete()
        throw SoftwareKey(alias)
      }
    }
  }

  /**
   * This is true only when all five aliases in bindings are present. A partly created set reads as
   * absent.
   */
  override fun exists(): Boolean = bindings.keys.all(store()::containsAlias)

  /** The device key that signs as the owner. */
  override fun owner(prompt: () -> Boolean): OwnerKey =
    OwnerKey(ownerSigner(prompt))

  /**
   * The owner signer: a `UserNotAuthenticatedException` from the
   * keystore is treated as a need for the owner prompt.
   */
  fun ownerSigner(prompt: () -> Boolean): OwnerSigner {
    // The keys are looked up anew on every call, and this throws KeyMissing if the sign key is
    // absent.
    val keys =
      KeystoreSigner(privateKey(signAlias), publicOf(signAlias))
    return OwnerSigner(LostGuard(keys, marked), keys::begin, ::needsOwner, prompt)
  }

  /** The round signer, tagged with the sign key's id. */
  val round: RoundKey
    get() =
      RoundKey(
        LostGuard(
          KeystoreSigner(privateKey(roundAlias), publicOf(roundAlias)),
          marked,
        ),
        kidOf(publicOf(signAlias)),
      )

  /** Key agreement backed by the agree key. */
  val agreement: Agreement
    get() = KeystoreAgreement(privateKey(agreeAlias), publicOf(agreeAlias))

  /** The attestation certificate chains of the sign, round and agree keys. */
  override fun attestation(): Json = obj(
    "sign" to chainOf(signAlias),
    "round" to chainOf(roundAlias),
    "agree" to chainOf(agreeAlias),
  )

  /** The current security levels of the sign, round and agree keys, or null if they cannot be read. */
  fun levels(): Json? =
    reading(this::securityLevel, signAlias, roundAlias, agreeAlias)

  /** The public keys of the sign, round and agree keys, plus the given tunnel key. */
  override fun keySet(wg: ByteArray): Json =
    obj(
      "sign" to B64u.encode(publicOf(signAlias)).j,
      "round" to B64u.encode(publicOf(roundAlias)).j,
      "agree" to B64u.encode(publicOf(agreeAlias)).j,
      "wg" to B64u.encode(wg).j,
    )

  /** Seals the unlock secret under the keystore-bound secret key. */
  fun wrapSecret(secret: ByteArray): ByteArray =
    wrap("bridge/1/unlock-secret", secret)

  /**
   * This reverses wrapSecret and needs the same unlock-secret key still present in the keystore.
   */
  fun unwrapSecret(wrapped: ByteArray): ByteArray =
    unwrap("bridge/1/unlock-secret", wrapped)

  /** The saved tunnel key, sealed under the tunnel key. */
  fun wrapWireGuard(key: ByteArray): ByteArray =
    wrap("bridge/1/wireguard-key", key)

  /**
   * This reverses wrapWireGuard under the tunnel key and wireguard label.
   */
  fun unwrapWireGuard(wrapped: ByteArray): ByteArray =
    unwrap("bridge/1/wireguard-key", wrapped)

  /** PeerWrap: seals a recovery peer key. */
  override fun wrap(key: ByteArray): ByteArray =
    wrap("bridge/1/recovery-peer-key", key)

  /** PeerWrap: opens a sealed recovery peer key. */
  override fun unwrap(wrapped: ByteArray): ByteArray =
    unwrap("bridge/1/recovery-peer-key", wrapped)

  /**
   * The label both picks the AES key and is handed to SecretWrap. The tunnel and recovery peer
   * keys share one AES key but differ by label. An unknown label throws NoSuchElementException.
   */
  private fun wrap(label: String, secret: ByteArray): ByteArray =
    SecretWrap.wrap(aesKeyOf(wrapKeys.getValue(label)), secret, label)

  private fun unwrap(label: String, wrapped: ByteArray): ByteArray =
    SecretWrap.unwrap(aesKeyOf(wrapKeys.getValue(label)), wrapped, label)

  /** Deletes every bound key this phone holds. */
  fun delete() {
    val store = store()
    for (alias in bindings.keys) {
      // Absent aliases are skipped, so this can run after a creation that stopped partway, or run
      // twice.
      if (store.containsAlias(alias)) store.deleteEntry(alias)
    }
  }

  /** Whether a key still sits in the keystore. */
  internal fun holds(alias: String): Boolean = store().containsAlias(alias)

  /** Deletes one key, if present. */
  internal fun deleteKey(alias: String) {
    val store = store()
    if (store.containsAlias(alias)) store.deleteEntry(alias)
  }

  /**
   * Every call loads a fresh keystore instance. The Android keystore needs load(null) before any
   * lookup.
   */
  private fun store(): KeyStore =
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  private fun privateKey(alias: String): java.security.PrivateKey =
    (store().getKey(alias, null) as? java.security.PrivateKey)
      ?: throw KeyMissing(alias)
  internal fun aesKeyOf(alias: String): SecretKey =
    (store().getKey(alias, null) as? SecretKey)
      ?: throw KeyMissing(alias)
  /**
   * Private keys are read through KeyFactory and secret keys through SecretKeyFactory. Anything
   * else, including no key at the alias, throws KeyMissing.
   */
  internal fun securityLevel(alias: String): Int {
    val secret = store().getKey(alias, null)
    if (secret is java.security.PrivateKey) {
      val info = KeyFactory.getInstance(secret.algorithm, "AndroidKeyStore")
        .getKeySpec(secret, KeyInfo::class.java)
      @Suppress("DEPRECATION") return info.securityLevel
    }
    val info = if (secret is SecretKey) {
      SecretKeyFactory.getInstance(secret.algorithm, "AndroidKeyStore")
        .getKeySpec(secret, KeyInfo::class.java)
    } else {
      throw KeyMissing(alias)
    }
    @Suppress("DEPRECATION") return (info as KeyInfo).securityLevel
  }

  /**
   * The public point comes from the key's certificate. A missing certificate or a non-EC key
   * throws KeyMissing.
   */
  private fun publicOf(alias: String): ByteArray =
    (store().getCertificate(alias)?.publicKey as? ECPublicKey)?.let { pointOf(it) }
      ?: throw KeyMissing(alias)

  /**
   * Certificates keep the order the keystore returns. Each one is its DER encoding in base64url.
   */
  private fun chainOf(alias: String): Json =
    JArr((store().getCertificateChain(alias) ?: throw KeyMissing(alias)).map {
      B64u.encode(it.encoded).j
    })

  /**
   * Runs a key generation, preferring StrongBox when the phone has
   * it and generating without StrongBox if StrongBox refuses.
   */
  private fun <T> inSecureHardware(make: (strongBoxBacked: Boolean) -> T): T {
    // Only a ProviderException from the StrongBox attempt leads to a second try without StrongBox.
    // Other errors propagate. Without the StrongBox feature, there is only one attempt.
    if (strongBox) {
      try {
        return make(true)
      } catch (error: ProviderException) {
        // StrongBox was declared but refused the key; fall back to TEE.
      }
    }
    return make(false)
  }

  private fun bound(
    builder: KeyGenParameterSpec.Builder,
    binding: Binding,
  ): KeyGenParameterSpec.Builder {
    // Of the bindings that create uses, only SIGN sets owner, so only the sign key requires
    // authentication.
    if (binding.owner) {
      builder.setUserAuthenticationRequired(true)
      // Owner keys stay usable for 30 seconds after a biometric or
      // device-credential authentication.
      @Suppress("DEPRECATION")
      builder.setUserAuthenticationParameters(
        Proto.USER_AUTH_SECONDS,
        OWNER_AUTH,
      )
    }
    return builder
  }

  /** Attestation binds the keys to this host's challenge. */
  private fun signKey(alias: String, challenge: ByteArray, binding: Binding): KeyPair =
    inSecureHardware { strongBoxBacked ->
      val spec =
        bound(
          KeyGenParameterSpec
            .Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256),
          binding,
        )
          .setAttestationChallenge(challenge)
          .setIsStrongBoxBacked(strongBoxBacked)
          .build()
      KeyPairGenerator.getInstance("EC", "AndroidKeyStore").run {
        initialize(spec)
        generateKeyPair()
      }
    }

  /** The agreement key, bound as [AGREE]. */
  private fun agreeKey(challenge: ByteArray): KeyPair =
    inSecureHardware { strongBoxBacked ->
      val spec = bound(
        KeyGenParameterSpec
          .Builder(agreeAlias, KeyProperties.PURPOSE_AGREE_KEY)
          .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")),
        AGREE,
      )
        .setAttestationChallenge(challenge)
        .setIsStrongBoxBacked(strongBoxBacked)
        .build()
      KeyPairGenerator.getInstance("EC", "AndroidKeyStore").run {
        initialize(spec)
        generateKeyPair()
      }
    }

  /** AES-256-GCM key that seals secrets to this device. */
  internal fun aesKey(alias: String, binding: Binding): SecretKey =
    inSecureHardware { strongBoxBacked ->
      val spec =
        bound(
          KeyGenParameterSpec
            .Builder(
              alias,
              KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE),
          binding,
        )
          .setIsStrongBoxBacked(strongBoxBacked)
          .build()
      // The generated key is AES-256 for GCM with no padding, usable for both encryption and
      // decryption.
      KeyGenerator.getInstance("AES", "AndroidKeyStore").run {
        init(spec)
        generateKey()
      }
    }

  /**
   * What the phone demands of one key: whether it needs the owner's
   * authentication (`owner`), and whether it must live in secure
   * hardware (`hardware`).
   */
  data class Binding(val owner: Boolean, val hardware: Boolean)

  companion object {
    val SIGN = Binding(owner = true, hardware = true)
    val ROUND = Binding(owner = false, hardware = true)
    val AGREE = Binding(owner = false, hardware = false)
    val UNLOCK_SECRET = Binding(owner = false, hardware = true)
    val TUNNEL = Binding(owner = false, hardware = true)
    val PAPERS = Binding(owner = false, hardware = true)

    fun of(
      context: Context,
      prefix: String = "bridge.device",
      marked: () -> Boolean,
    ): DeviceKeys {
      // isDeviceSecure is read at each create call, so a lock screen removed after construction is
      // still caught.
      val keyguard = context.getSystemService(KeyguardManager::class.java)
      return DeviceKeys(
        strongBox =
          context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_STRONGBOX_KEYSTORE,
          ),
        secureLock = { keyguard.isDeviceSecure },
        prefix = prefix,
        marked = marked,
      )
    }

    /** Maps the keystore's reported security level to its name. */
    fun levelName(securityLevel: Int): String =
      when (securityLevel) {
        // A secure level of unknown kind gets the same name as the TEE. The plain unknown level
        // and every other value fall to "software".
        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
        KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE,
        -> "tee"
        KeyProperties.SECURITY_LEVEL_STRONGBOX -> "strongbox"
        else -> "software"
      }

    /** Whether a security level counts as hardware under the protocol. */
    fun hardwareLevel(securityLevel: Int): Boolean =
      levelName(securityLevel) in Proto.HARDWARE_LEVELS

    /**
     * The level names of the sign, round and agree keys, or null
     * when any of them cannot be read.
     */
    fun reading(
      levelOf: (String) -> Int,
      sign: String,
      round: String,
      agree: String,
    ): Json? =
      try {
        // If any one of the three reads throws, the whole result is null rather than a partial
        // object.
        obj(
          "sign" to levelName(levelOf(sign)).j,
          "round" to levelName(levelOf(round)).j,
          "agree" to levelName(levelOf(agree)).j,
        )
      } catch (e: Exception) {
        null
      }

    /**
     * The check short-circuits. When a binding does not demand hardware, as with AGREE, the level
     * is never read, so even an unreadable level passes.
     */
    fun keeps(binding: Binding, level: () -> Int): Boolean =
      !binding.hardware || hardwareLevel(level())

    fun needsOwner(e: Exception): Boolean =
      e is UserNotAuthenticatedException

    /**
     * A key is gone when the throw, or its direct cause, is a
     * [KeyPermanentlyInvalidatedException] or a [KeyMissing].
     */
    fun gone(e: Throwable): Boolean =
      listOfNotNull(e, e.cause).any {
        it is KeyPermanentlyInvalidatedException || it is KeyMissing
      }

    private const val PROVIDER = "AndroidKeyStore"
    const val OWNER_AUTH =
      KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
  }

  /** The keystore holds no key under the alias. */
  class KeyMissing(alias: String) :
    Exception("this phone holds no device key $alias")

  /** The phone has no secure lock screen, so no key is made. */
  class NoSecureLock :
    Exception("this phone has no secure lock screen")

  /** A key landed outside the secure hardware its binding demands. */
  class SoftwareKey(alias: String) :
    Exception("this phone made its device key $alias outside secure hardware")
}
