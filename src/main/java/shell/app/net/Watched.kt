package shell.app.net

import java.net.Socket
import java.net.SocketAddress
import java.net.SocketTimeoutException

// Socket that reports a connect timeout to silent before rethrowing it.
internal class Watched(private val silent: () -> Unit) : Socket() {
    override fun connect(endpoint: SocketAddress, timeout: Int) {
        try {
            super.connect(endpoint, timeout)
        } catch (error: SocketTimeoutException) {
            // Runs only on a connect timeout; the timeout is still rethrown and other errors pass
            // untouched.
            silent()
            throw error
        }
    }
}
