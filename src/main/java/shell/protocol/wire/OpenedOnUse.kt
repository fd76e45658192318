package shell.protocol.wire

import java.io.Closeable

import shell.protocol.device.Transport
import shell.protocol.json.Json

/**
 * A transport that opens its connection only on first use and closes it on release.
 */
class OpenedOnUse(private val open: () -> Connection) : Transport, Closeable {
    private var connection: Connection? = null

    /**
     * The connection is opened only on the first call and then reused.
     */
    private fun wire(): WireTransport = connection?.let(::WireTransport)
        ?: open().also { connection = it }.let(::WireTransport)

    override fun fetch(fetch: Json): Json = wire().fetch(fetch)

    override fun send(route: String, body: Json): Reply = wire().send(route, body)

    override fun close() {
        // The field is not cleared on close or on a failed call. Later calls reach the closed
        // connection, which throws Bad("closed").
        connection?.close()
    }
}
