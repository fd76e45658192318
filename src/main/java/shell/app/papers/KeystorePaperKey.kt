package shell.app.papers

import shell.app.keys.DeviceKeys
import shell.app.keys.SecretWrap

/** The papers seal: the device keystore AES key under the papers alias, wrapping secrets to itself. */
class KeystorePaperKey(private val keys: DeviceKeys) : PaperWrap.Key {
    // Any earlier key under the alias is removed before a fresh one is made.
    override fun make() { keys.deleteKey(keys.papersAlias); keys.aesKey(keys.papersAlias, DeviceKeys.PAPERS) }
    override fun level(): Int = keys.securityLevel(keys.papersAlias)
    override fun held(): Boolean = keys.holds(keys.papersAlias)
    /**
     * The key is looked up by alias on every call, so a key remade by make() is used without
     * rebuilding this object.
     */
    override fun wrap(secret: ByteArray, label: String): ByteArray = SecretWrap.wrap(keys.aesKeyOf(keys.papersAlias), secret, label)
    override fun unwrap(wrapped: ByteArray, label: String): ByteArray = SecretWrap.unwrap(keys.aesKeyOf(keys.papersAlias), wrapped, label)
    override fun delete() = keys.deleteKey(keys.papersAlias)
}
