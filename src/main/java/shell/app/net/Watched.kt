package shell.app.net

import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException

// Socket that reports a connect timeout to silent before rethrowing it.
internal class Watched(private val silent: () -> Unit) : Socket() {
    override fun connect(endpoint: SocketAddress, timeout: Int) {
        // Unset on a phone. Where the tunnel is played by a host, its addresses are reached there
        // at the same port.
        val host = System.getProperty(TUNNEL_HOST)
        val to = if (host != null && endpoint is InetSocketAddress) InetSocketAddress(host, endpoint.port) else endpoint
        try {
            super.connect(to, timeout)
        } catch (error: SocketTimeoutException) {
            // Runs only on a connect timeout; the timeout is still rethrown and other errors pass
            // untouched.
            silent()
            throw error
        }
    }

    companion object {
        /** The setting naming the host that plays the tunnel's addresses. */
        const val TUNNEL_HOST = "shell.tunnel.host"
    }
}
