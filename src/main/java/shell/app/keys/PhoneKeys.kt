package shell.app.keys

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import shell.protocol.json.Json
import shell.protocol.make.OwnerKey

/**
 * A phone's keys, the seam between setup and the platform key store behind them.
 */
interface PhoneKeys {
    /** Whether the device key has been created. */
    @Throws(IOException::class, KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class)
    public fun exists(): Boolean

    /** The device key's attestation. */
    @Throws(
        IOException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        DeviceKeys.KeyMissing::class,
    )
    public fun attestation(): Json

    /** Creates the device key for [challenge]. */
    @Throws(DeviceKeys.NoSecureLock::class, DeviceKeys.SoftwareKey::class)
    public fun create(challenge: ByteArray)

    /** The key set for the given wg key. */
    public fun keySet(wg: ByteArray): Json

    /**
     * The owner key, unlocked through [prompt] when it needs authentication.
     */
    public fun owner(prompt: () -> Boolean): OwnerKey
}
