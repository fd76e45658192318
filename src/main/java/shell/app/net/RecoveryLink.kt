package shell.app.net

import java.net.UnknownHostException
import shell.app.Shell
import shell.protocol.json.B64u
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.str
import shell.protocol.wire.Reply

/**
 * The link used for recovery: opened to one server for one peer.
 */
interface RecoveryLink {
  /** Opens the link to SERVER for PEER and hands USE its front. */
  @Throws(UnknownHostException::class, Shell.NotConnected::class)
  fun <T> open(server: Server, peer: Peer, use: (Front) -> T): T

  /** The one server the recovery link is built for. */
  class Server(val wg: ByteArray, val endpoint: String, val lookup: String) {
    companion object {
      /**
       * wg, addr and lookup must each be a string, or the !! throws; wg is decoded from base64url.
       */
      fun of(sheetA: Json) = Server(sheetA["wg"].str!!.let(B64u::decode), sheetA["addr"].str!!, sheetA["lookup"].str!!)
    }
  }
  class Peer(val key: ByteArray, val address: String)

  /**
   * The far end of an open link: the [endpoint] it was reached at, and
   * a way to call it.
   */
  class Front(val endpoint: String, private val caller: (String, Json) -> Reply) {
    /**
     * Route and body go to the caller unchanged.
     */
    fun call(route: String, body: Json) = caller(route, body)
  }
}
