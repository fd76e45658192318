package shell.app.papers

import java.io.File
import java.security.GeneralSecurityException
import java.security.ProviderException
import javax.crypto.AEADBadTagException
import shell.app.keys.DeviceKeys
import shell.app.keys.SecretWrap
import shell.protocol.device.FileStateStore
import shell.protocol.device.Refused
import shell.protocol.json.B64u
import shell.protocol.json.CanonicalError
import shell.protocol.json.JObj
import shell.protocol.json.JStr
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.j
import shell.protocol.json.parseCanonical

/**
 * The on-device wrap of the paper kit's records: one role-keyed JSON object in one file, each record
 * wrapped under one hardware-held key and bound to its name, so a record cannot stand in for another.
 */
class PaperWrap(private val file: File, private val key: Key) {
    interface Key {
        fun held(): Boolean
        fun level(): Int
        fun make()
        fun wrap(secret: ByteArray, label: String): ByteArray
        fun unwrap(wrapped: ByteArray, label: String): ByteArray
        fun delete()
    }

    private val partial = File(file.parentFile, file.name + ".new")

    /**
     * Makes sure the seal exists and is hardware-backed. When the seal is missing, or [anew] is set and
     * no file is present, the file is cleared and a fresh seal is made. A seal that is not hardware-backed
     * is deleted and refused.
     */
    fun ready(anew: Boolean = false) {
        val held = keystore(key::held)
        // With anew, a fresh seal is made only when neither the file nor its partial write exists,
        // so stored records are never discarded.
        if (!held || (anew && !file.exists() && !partial.exists())) {
            // Records wrapped under a missing seal can never open, so they are cleared before the
            // new seal is made.
            file.delete(); partial.delete()
            keystore(key::make)
        }
        if (!DeviceKeys.hardwareLevel(keystore(key::level))) {
            keystore(key::delete)
            throw Refused("papers-key-software")
        }
    }

    /** Wraps all given records and stores them in one write, merged over the records already stored. */
    fun keep(records: Map<String, ByteArray>) {
        ready()
        // An unparsable file counts as empty here, so keep overwrites it instead of refusing.
        val current = stored() ?: emptyMap()
        val added = records.mapValues { (title, secret) ->
            B64u.encode(keystore { key.wrap(secret, SecretWrap.papers(title)) }).j
        }
        // On a name clash the newly wrapped record replaces the stored one.
        write(current + added)
    }

    fun held(): Boolean = file.exists()

    /** The stored record names, read without [ready]; null when the file cannot be read. */
    fun names(): Set<String>? = stored()?.keys

    fun open(name: String): ByteArray? {
        val current = stored() ?: unreadable()
        val record = current[name] ?: return null
        // A record on file without a seal to open it: the whole wrap is forgotten.
        if (!keystore(key::held)) unreadable()
        // A record that is not a string or not valid base64 is dropped like a failed unwrap.
        val sealed = ((record as? JStr)?.value)?.let { runCatching { B64u.decode(it) }.getOrNull() }
            ?: bad(name)
        return try {
            keystore { key.unwrap(sealed, SecretWrap.papers(name)) }
        } catch (_: AEADBadTagException) {
            bad(name)
        } catch (_: IllegalArgumentException) {
            bad(name)
        }
    }

    /** A record that will not open: drop that one record and report it by name. */
    private fun bad(name: String): Nothing {
        drop(setOf(name))
        throw RecordDropped(name)
    }

    /** Runs a keystore operation; tag failures pass through, other provider faults become [Keystore]. */
    private fun <T> keystore(use: () -> T): T = try { use() } catch (e: AEADBadTagException) {
        throw e
    } catch (e: GeneralSecurityException) {
        throw Keystore(e)
    } catch (e: ProviderException) {
        throw Keystore(e)
    }

    /** Forgets the file, its partial write and the seal, then verifies that all three are gone. */
    fun delete() {
        file.delete(); partial.delete(); keystore(key::delete)
        if (file.exists() || partial.exists() || keystore(key::held)) {
            throw Refused("papers-not-deleted")
        }
    }

    /**
     * Wipes the file, its partial write and the seal.
     */
    private fun unreadable(): Nothing {
        delete()
        throw Refused("papers-wrap")
    }

    private fun stored(): Map<String, Json>? {
        // An absent file is an empty map; a file that cannot be parsed as an object is null.
        val body = FileStateStore(file).read() ?: return emptyMap()
        return try {
            ((parseCanonical(body) as? JObj) ?: return null).members
        } catch (_: CanonicalError) {
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    private fun write(records: Map<String, Json>) =
        FileStateStore(file).write(canonicalBytes(JObj(records)))

    /** Forgets the named records only, and refuses if any of them is still stored afterwards. */
    fun drop(names: Set<String>) {
        write((stored() ?: unreadable()) - names)
        // A null read after the write also refuses, since != false is true for null.
        if (stored()?.keys?.any { it in names } != false) throw Refused("papers-not-deleted")
    }

    /** A record that could not be opened and was dropped, named so the caller can report it. */
    class RecordDropped(val name: String) : Refused("papers-record")

    /** A keystore fault under one visible reason, keeping the fault's class as [kind] and as the cause. */
    class Keystore(cause: Exception) : Refused("papers-keystore") {
        val kind: String = cause.javaClass.simpleName
        init { initCause(cause) }
    }

    companion object {
        const val SHEET_A = "sheet-a"
        const val SHEET_B = "sheet-b"
        const val MANAGEMENT = "management-key/"
        const val READ_BACK = "read-back/"

        fun management(name: String): String = MANAGEMENT + name

        /** Whether the names include a sheet or a read-back record; an unknown (null) set counts as held. */
        fun holdsPapers(names: Set<String>?): Boolean = names?.any {
            it == SHEET_A || it == SHEET_B || it.startsWith(READ_BACK)
        } ?: true

        fun readBack(name: String): String = READ_BACK + name

        /** The record names stored in [file]; empty when absent, null when it cannot be read. */
        fun namesIn(file: File): Set<String>? {
            // Unlike stored(), any exception here yields null.
            val body = FileStateStore(file).read() ?: return emptySet()
            return try {
                ((parseCanonical(body) as? JObj) ?: return null).members?.keys
            } catch (_: Exception) {
                null
            }
        }
    }
}
