package shell.app.ui

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * The device phrase, held privately in the app's files.
 */
object DevicePhrase {
    const val NAME = "device-phrase"

    /**
     * One non-blank line of at most 64 characters.
     */
    fun ok(phrase: String): Boolean =
        phrase.isNotBlank() && phrase.length <= 64 && phrase.none { it == '\n' || it == '\r' }

    /**
     * The stored phrase, or null before it is set.
     */
    fun read(context: Context): String? =
        File(context.filesDir, NAME).takeIf(File::isFile)?.readText()

    /**
     * Store [phrase] in place of any earlier one.
     */
    @Throws(IOException::class)
    fun write(context: Context, phrase: String) {
        // The 64 limit counts UTF-16 characters, not bytes.
        require(ok(phrase)) { "a device phrase is one line of 1 to 64 characters" }
        val phrases = File(context.filesDir, NAME)
        val replace = File(context.filesDir, "$NAME.new")
        // Write a side file and sync it before the move, so the named file is replaced whole.
        FileOutputStream(replace).use { out ->
            out.write(phrase.toByteArray())
            out.fd.sync()
        }
        // ATOMIC_MOVE throws when the file system cannot rename atomically, instead of copying.
        Files.move(
            replace.toPath(),
            phrases.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
