package shell.protocol.wire

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

import shell.protocol.json.Json

/**
 * The phone's caller over one open connection: it stamps the ids, sends a route plus a body,
 * and hands back the matching reply.
 */
class Connection(
    private val input: InputStream,
    private val output: OutputStream,
    private val onClose: () -> Unit = {},
) : Closeable {
    private var next = 1L
    private var closed = false

    /**
     * One call, blocking, one reply. Any failure while writing or reading closes the
     * connection before the error is passed on.
     */
    @Synchronized
    fun call(route: String, body: Json): Reply {
        if (closed) throw Frames.Bad("closed")
        // The id is taken before the frame is built, so a refused route or an oversize body still
        // uses up an id. Only write and read failures close the connection.
        val id = next++
        val frame = Frames.encode(Frames.call(id, route, body))
        try {
            output.write(frame)
            output.flush()
            val reply = Frames.read(input) ?: throw Frames.Bad("frame-cut")
            // A reply whose id differs from this call's is rejected and closes the connection.
            return Frames.reply(reply, id)
        } catch (e: Exception) {
            close() // a spoiled connection does not serve the next call
            throw e
        }
    }

    @Synchronized
    override fun close() {
        // Close runs onClose at most once, however often it is called.
        if (closed) return
        closed = true
        onClose()
    }
}
