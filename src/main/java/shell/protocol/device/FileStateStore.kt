package shell.protocol.device

import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** A file-backed store: the whole state in one file, rewritten on every
 * write.
 *
 * Crash-safety: the new image is written to a sibling `.new` file, synced,
 * then moved over the old one atomically.
 */
class FileStateStore(private val file: File) : StateStore {

    /**
     * A missing file reads as null.
     */
    override fun read(): ByteArray? =
        if (file.exists()) file.readBytes() else null

    override fun write(bytes: ByteArray) {
        // The temporary file sits in the same directory, so the move stays on one filesystem.
        val tmp = File(file.parentFile, file.name + ".new")
        FileOutputStream(tmp).use {
            it.write(bytes)
            // Synced before the move, so the rename never exposes unflushed bytes.
            it.fd.sync()
        }
        Files.move(tmp.toPath(), file.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /** The stored state, or null when nothing was written yet. */
    fun load(): DeviceState? = read()?.let { DeviceState.fromBytes(it) }
}
