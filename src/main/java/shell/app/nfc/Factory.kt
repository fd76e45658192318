package shell.app.nfc

/**
 * The YubiKey PIV application's factory state: the published default PIN, PUK and management key.
 */
internal object Factory {

    /** The PIV application's default PIN. */
    fun pin(): CharArray = "123456".toCharArray()

    /** The PIV application's default PUK. */
    fun puk(): CharArray = "12345678".toCharArray()

    /** The PIV application's default management key. */
    fun managementKey(): ByteArray = ByteArray(24) { (it % 8 + 1).toByte() }
}
