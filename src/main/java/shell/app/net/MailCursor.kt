package shell.app.net

import java.io.File
import shell.protocol.device.FileStateStore

/**
 * How far down the mailbox we have read, kept in its own file. A missing or
 * unreadable file reads as 0.
 */
class MailCursor(private val file: File) {

    fun read(): Long {
        val bytes = FileStateStore(file).read() ?: return 0L
        // Text that does not parse as a decimal number also reads as 0, so reading starts again
        // from the beginning.
        return bytes.toString(Charsets.US_ASCII).toLongOrNull() ?: 0L
    }

    fun write(n: Long) =
        FileStateStore(file).write(n.toString().toByteArray(Charsets.US_ASCII))

    companion object {
        const val FILE = "mail-cursor"
    }
}
