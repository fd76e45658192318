package shell.app.nfc

import com.yubico.yubikit.piv.ManagementKeyType
import shell.protocol.device.Refused

/**
 * The piv management key of a key, with its algorithm. The key length must
 * match the algorithm's.
 */
class ManagementKey(val type: ManagementKeyType, private val key: ByteArray) {

    init {
        // A mismatched length throws IllegalArgumentException.
        require(key.size == type.keyLength) { "a ${type.name} management key is ${type.keyLength} bytes" }
    }

    /** The key, lent to [f]; wiped by [clear]. */
    fun <T> use(f: (ByteArray) -> T): T = f(key)

    /** The packed form: the algorithm byte, then the key, zero-padded to [SIZE]. */
    fun packed(): ByteArray = ByteArray(SIZE).also { bytes ->
        bytes[0] = type.value
        // Bytes after the key stay zero; a 24-byte key leaves bytes 25 to 32 zero.
        key.copyInto(bytes, 1)
    }

    fun clear() = key.fill(0)

    companion object {
        /** One algorithm byte and room for the longest (32-byte) key. */
        const val SIZE = 1 + 32

        /**
         * Reads the [packed] form back; refuses one of the wrong size, with an
         * unknown algorithm, or with non-zero padding.
         */
        fun unpacked(b: ByteArray): ManagementKey {
            // An unknown algorithm byte is turned into null instead of an exception.
            val type = if (b.size == SIZE) runCatching { ManagementKeyType.fromValue(b[0]) }.getOrNull() else null
            // Padding runs from keyLength + 1 to 32.
            if (type != null && (type.keyLength + 1 until SIZE).all { b[it] == 0.toByte() }) {
                // This is a copy, so clearing the result leaves b untouched.
                return ManagementKey(type, b.copyOfRange(1, 1 + type.keyLength))
            }
            throw Refused("papers-wrap")
        }
    }
}
