package shell.app.net

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import shell.app.web.PrivateAuthority

/**
 * TLS to a server, trusting only the one pinned authority and never
 * looking up a name.
 *
 * The trust store holds exactly one entry, the pinned authority, and the
 * server's own certificate is checked against it for the host on top of
 * the handshake.
 */
internal class PinnedTls(
  private val authority: X509Certificate,
  private val socket: () -> Socket = Network::socket,
) {
  private val context: SSLContext by lazy {
    // The store starts empty, so the pinned authority is its only trust anchor and no system roots
    // are ever trusted.
    val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("authority", authority) }
    val managers = TrustManagerFactory.getInstance("PKIX")
      .apply { init(store) }.trustManagers
    SSLContext.getInstance("TLSv1.3").also {
      it.init(null, managers, null)
    }
  }

  /**
   * Connect to ADDRESS and shake hands. The connect is ours, so the
   * host can never turn into a lookup; it is only named in the handshake
   * of a connection already made.
   */
  @Throws(IOException::class)
  fun open(host: String, address: InetSocketAddress, timeoutMs: Int, ipOnly: Boolean = false, opened: (Socket) -> Unit = {}): SSLSocket {
    // An unresolved address would make connect look the name up, which this class never does.
    require(!address.isUnresolved) { "the server's address, never a name to look up" }
    val relay = socket()
    // The caller gets the raw socket before it is connected, so anything it sets applies from the
    // first packet.
    opened(relay)
    // Set on the raw socket, this bounds every read, the handshake's included.
    relay.soTimeout = timeoutMs
    relay.connect(address, timeoutMs)
    // autoClose is true, so closing tls also closes relay; the host serves only the handshake.
    val tls = (context.socketFactory.createSocket(relay, host, address.port, true) as SSLSocket)
    try {
      tls.enabledProtocols = arrayOf("TLSv1.3")
      tls.startHandshake()
      // The handshake proves only a chain to the authority; this also checks the leaf for the host
      // and the current time.
      val peer = tls.session.peerCertificates.firstOrNull() as? X509Certificate
      if (peer == null || !PrivateAuthority.issuedBy(peer, authority, host, Date(), ipOnly))
        throw SSLPeerUnverifiedException("the server's certificate is not the pinned authority's for $host")
    } catch (e: Exception) {
      tls.close()
      throw e
    }
    return tls
  }
}
