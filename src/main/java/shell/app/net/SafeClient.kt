/*
 * Builds one PinnedTls from the certificate and socket factory, then each connect() opens a new
 * socket to the fixed host and address and wraps its streams in a Connection.
 */
package shell.app.net

import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import shell.protocol.wire.Connection

/**
 * Opens TLS connections to [address] under [host], pinned to [authority] through [PinnedTls].
 */
class SafeClient(
    private val authority: X509Certificate,
    private val host: String,
    private val address: InetSocketAddress,
    socket: () -> Socket = Network::safeSocket,
) {
    private val tls = PinnedTls(authority, socket)

    fun connect(): Connection {
        // Nothing is cached; closing the returned Connection closes this socket.
        val socket = tls.open(host, address, TIMEOUT_MS)
        return Connection(
            input = socket.inputStream,
            output = socket.outputStream,
            onClose = { socket.close() },
        )
    }

    companion object {
        const val TIMEOUT_MS = 15_000
    }
}
