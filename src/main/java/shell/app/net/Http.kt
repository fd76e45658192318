package shell.app.net

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/**
 * Just enough HTTP/1.x to read the mailbox's answers: a status line, headers, and a body framed
 * by length, by chunks, or by the end of the stream, all within fixed limits.
 */
object Http {
    const val MAX_LINE = 8 * 1024
    const val MAX_HEADERS = 64
    const val MAX_BODY = 4 * 1024 * 1024
    private val FRAMING = setOf("content-length", "transfer-encoding")

    class Head(val code: Int, val headers: Map<String, String>)

    /** One header block: status line, then headers with lowercased names, until the blank one. */
    @Throws(IOException::class)
    fun head(i: InputStream): Head {
        // The limit of 3 keeps a reason phrase with spaces in one part. A status line with no
        // reason phrase still gives two parts.
        val parts = line(i).split(' ', limit = 3)
        if (parts.size < 2 || !parts[0].startsWith("HTTP/1.")) throw IOException("the mailbox's status line")
        val code = parts[1].toIntOrNull() ?: throw IOException("the mailbox's status")
        val headers = LinkedHashMap<String, String>()
        var count = 0
        do {
            val line = line(i)
            if (line.isEmpty()) break
            // The blank line that ends the block is not counted.
            if (++count > MAX_HEADERS) throw IOException("the mailbox's headers")
            val name = line.substringBefore(':').trim().lowercase()
            // A framing header given twice could frame the body two ways.
            if (name in FRAMING && headers.containsKey(name)) throw IOException("the mailbox's $name, twice")
            // A repeated header that does not frame the body keeps its last value.
            headers[name] = line.substringAfter(':').trim()
        } while (true)
        // A length and an encoding together would frame the body two ways as well.
        if (FRAMING.all { headers.containsKey(it) }) throw IOException("the mailbox's length and encoding, both")
        // Only a bare "chunked" is read. Any other coding, or a list of codings, is refused.
        if (headers["transfer-encoding"]?.equals("chunked", ignoreCase = true) == false)
            throw IOException("the mailbox's encoding")
        return Head(code, headers)
    }

    /**
     * The body as its head frames it: chunked, by its declared length within [MAX_BODY], or, with
     * neither, to the end of the stream.
     */
    @Throws(IOException::class)
    fun body(i: InputStream, head: Head): ByteArray {
        val length = head.headers["content-length"]
        if (head.headers["transfer-encoding"] != null) return chunked(i)
        if (length == null) return toEnd(i)
        // This range keeps the length small enough to fit an Int in [exactly].
        val n = length.toLongOrNull()?.takeIf { it in 0..MAX_BODY } ?: throw IOException("the mailbox's content length")
        return exactly(i, n)
    }

    /** A chunked body, capped at [MAX_BODY]; trailers are read and dropped. */
    @Throws(IOException::class)
    private fun chunked(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        do {
            // the size in hex, without extensions, at most eight digits
            val size = line(input).substringBefore(';').trim()
                .takeIf { it.isNotEmpty() && it.all { c -> c.isDigit() || c.lowercaseChar() in 'a'..'f' } }
                ?.takeIf { it.length <= 8 }
                ?.toLong(16) ?: throw IOException("the mailbox's chunk size")
            // The size is checked before any chunk is read, so no more than [MAX_BODY] bytes are
            // ever kept.
            if (out.size() + size > MAX_BODY) throw IOException("the mailbox's answer is too long")
            if (size == 0L) {
                var trailers = 0
                while (line(input).isNotEmpty()) {
                    if (++trailers > MAX_HEADERS) throw IOException("the mailbox's trailers")
                }
                return out.toByteArray()
            }
            out.write(exactly(input, size))
            // Each chunk's data must be followed directly by its own line ending.
            if (line(input).isNotEmpty()) throw IOException("the mailbox's chunk end")
        } while (true)
    }

    /** Everything up to the end of the stream, failing once it grows past [MAX_BODY]. */
    @Throws(IOException::class)
    private fun toEnd(input: InputStream): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        do {
            val n = input.read(buffer)
            if (n < 0) return out.toByteArray()
            out.write(buffer, 0, n)
        } while (out.size() <= MAX_BODY)
        throw IOException("the mailbox's answer is too long")
    }

    @Throws(IOException::class)
    private fun exactly(input: InputStream, n: Long): ByteArray {
        val buffer = ByteArray(n.toInt())
        var read = 0
        // A single read may return fewer bytes than asked for, so reading repeats until [n] bytes
        // have arrived.
        while (read < n) {
            val step = input.read(buffer, read, n.toInt() - read)
            if (step < 0) throw EOFException("the mailbox's answer ended early")
            read += step
        }
        return buffer
    }

    /** One line up to `\n`, without its line ending, at most [MAX_LINE] bytes. */
    @Throws(IOException::class)
    private fun line(input: InputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            if (byte < 0) throw EOFException("the mailbox's answer ended early")
            if (byte == '\n'.code) break
            // A trailing '\r' counts toward [MAX_LINE].
            if (line.size() >= MAX_LINE) throw IOException("the mailbox's line is too long")
            line.write(byte)
        }
        // ISO-8859-1 decodes every byte to one character, so no byte fails to decode. Only one
        // trailing '\r' is removed, so lines ending in a bare '\n' are read as well.
        return line.toByteArray().toString(Charsets.ISO_8859_1).removeSuffix("\r")
    }
}
