package shell.app.net

import java.net.InetSocketAddress
import java.net.Socket
import java.security.GeneralSecurityException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.Date

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager

import shell.app.web.PrivateAuthority
import shell.protocol.check.bytesOf
import shell.protocol.check.exactKeys
import shell.protocol.device.Refused
import shell.protocol.json.get
import shell.protocol.json.obj
import shell.protocol.wire.Connection
import shell.protocol.wire.Reply

/**
 * The front's TLS authority, taken from the handshake and then checked against the authority the
 * front names over that same channel.
 */
object FirstAuthority {

    /**
     * Connects to [address] over TLS 1.3, accepts a leaf for [host] issued by a self-signed
     * authority, and returns that authority only if the front's `ca.cert` answer carries the
     * same bytes.
     */
    fun take(
        host: String,
        address: InetSocketAddress,
        now: () -> Date = { Date() },
        socket: () -> Socket = Network::safeSocket,
    ): X509Certificate {
        // Only an address already resolved is taken, so connecting needs no name lookup.
        require(!address.isUnresolved) { "the safe server's address, never a name to look up" }
        // Records what the front shows; the decision is made below.
        val shown = Shown(host, now)
        // With no key managers the phone presents no certificate, and [shown] is the only trust
        // manager, so no stored authority can vouch for the front.
        val ssl = SSLContext.getInstance("TLSv1.3").apply { init(null, arrayOf(shown), null) }
        // The raw socket is closed here if setup fails; once wrapped, closing the TLS socket
        // closes it too, because autoClose is true.
        val tcp = socket()
        try {
            tcp.soTimeout = FirstContact.TIMEOUT_MS
            tcp.connect(address, FirstContact.TIMEOUT_MS)
        } catch (e: Exception) {
            tcp.close()
            throw e
        }
        val tls = ssl.socketFactory.createSocket(tcp, host, address.port, true) as SSLSocket

        return tls.use { s ->
            s.enabledProtocols = arrayOf("TLSv1.3")
            // The handshake calls [Shown.checkServerTrusted], and any exception it throws fails
            // the handshake here.
            s.startHandshake()
            // A handshake that never reached the trust manager leaves no authority, and is refused
            // rather than trusted.
            val trusted = shown.authority ?: throw SSLPeerUnverifiedException("the front showed no authority")
            val input = s.inputStream
            val output = s.outputStream
            // Ask the front, over the channel just opened, which authority it serves.
            val cert = (Connection(input, output).call("ca.cert", obj()) as? Reply.Ok)?.result
                ?.takeIf { exactKeys(it, "cert") }?.let { bytesOf(it["cert"]) } ?: throw Refused("ca-cert")
            // compared bytewise
            if (!Arrays.equals(cert, trusted.encoded)) throw Refused("ca-cert")
            trusted
        }
    }

    /**
     * Accepts exactly a leaf and the self-signed authority that validly issued it for [host],
     * and remembers that authority.
     */
    private class Shown(
        private val host: String,
        private val now: () -> Date,
    ) : X509TrustManager {
        /**
         * Volatile, so the value written during the handshake is the one read after it.
         */
        @Volatile var authority: X509Certificate? = null

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val leaf = chain?.getOrNull(0)
            val issuer = chain?.getOrNull(1)
            // Exactly two certificates: a bare leaf and a longer chain are both refused.
            if (chain?.size != 2 || leaf == null || issuer == null ||
                !issuer.selfSigned() || !PrivateAuthority.issuedBy(leaf, issuer, host, now())
            ) throw CertificateException("not a leaf for $host and the authority that issued it")

            authority = issuer
        }

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            throw CertificateException("the phone serves no TLS")

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

        /**
         * A negative value from basicConstraints means the certificate is not an authority.
         */
        private fun X509Certificate.selfSigned(): Boolean =
            basicConstraints >= 0 &&
                subjectX500Principal == issuerX500Principal &&
                try {
                    verify(publicKey) // proves only that its own key signed it
                    true
                } catch (e: GeneralSecurityException) {
                    false
                }
    }
}
