package shell.app.net

import android.content.Context
import shell.app.Shell
import shell.protocol.check.NetworkPlan
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress

// Recovery link that brings up a tunnel to the server and talks to a fixed front address inside it.
class TunnelRecoveryLink(
    private val context: Context,
    private val resolve: (String) -> List<InetAddress> = { it -> InetAddress.getAllByName(it).toList() },
) : RecoveryLink {
    // Fails as not connected on any non-null consent result, before a network is slotted, so the
    // finally block is never reached.
    override fun <T> open(server: RecoveryLink.Server, peer: RecoveryLink.Peer, use: (RecoveryLink.Front) -> T): T {
        if (Tunnel.consent(context) != null) throw Shell.NotConnected()
        // Built from the literal's bytes with the host name attached, so no DNS lookup happens.
        val goallowed = InetSocketAddress(InetAddress.getByAddress(SAFE, NetworkPlan.ipv4(SAFE)), FRONT_PORT)
        try {
            val (reached, certificate) =
                reach(server, resolve) { endpoint ->
                    Network.slot(
                        context,
                        Tunnel.config(peer.key, plan(server, endpoint, peer), context.packageName),
                    )
                    // With the tunnel up through this endpoint, take the certificate the front presents.
                    FirstAuthority.take(SAFE, goallowed)
                }
            // Uses the certificate taken through whichever endpoint was reached first.
            val client = SafeClient(certificate, SAFE, goallowed)
            return use(RecoveryLink.Front(reached) { route, body ->
                // One connection per call, closed as soon as the call returns.
                client.connect().use { it.call(route, body) }
            })
        } finally {
            // Release the slotted network whatever happened.
            Network.stop()
        }
    }

    companion object {
        fun plan(server: RecoveryLink.Server, endpoint: String, peer: RecoveryLink.Peer): Tunnel.Plan =
            Tunnel.Plan(
                "${peer.address}/32",
                Tunnel.Peer(server.wg, endpoint, "$SAFE/32"),
                null,
            )

        // Public IPv4 endpoints first, then global IPv6 ones, all on the configured endpoint's port.
        fun looked(server: RecoveryLink.Server, resolved: List<InetAddress>): List<String> {
            // Text after the last colon, so "[2001:db8::1]:51820" gives "51820"; with no colon the
            // port is empty.
            val port = server.endpoint.substringAfterLast(':', "")
            val v4 = resolved.filterIsInstance<Inet4Address>()
                .filter { NetworkPlan.publicAddress(it.hostAddress) }
                .map { "${it.hostAddress}:$port" }
            val v6 = resolved.filterIsInstance<Inet6Address>()
                .filter {
                    !it.isLoopbackAddress && !it.isLinkLocalAddress &&
                        !it.isSiteLocalAddress && !it.isAnyLocalAddress &&
                        !it.isMulticastAddress
                }
                .map { "[${it.hostAddress!!.substringBefore('%')}]:$port" }
            // The configured endpoint has already been tried, so it is removed along with
            // duplicates.
            return (v4 + v6).distinct().filter { it != server.endpoint }
        }

        fun <A> reach(
            server: RecoveryLink.Server,
            resolve: (String) -> List<InetAddress>,
            attempt: (String) -> A,
        ): Pair<String, A> {
            // The lookup only runs once the configured endpoint has failed.
            val endpoints = sequenceOf(server.endpoint) + sequence {
                yieldAll(
                    looked(
                        server,
                        runCatching { resolve(server.lookup) }.getOrDefault(emptyList()),
                    ),
                )
            }
            var last: Exception? = null
            for (endpoint in endpoints) {
                try {
                    // The first success returns, and later endpoints are never tried.
                    return endpoint to attempt(endpoint)
                } catch (error: Exception) {
                    last = error
                }
            }
            // When every endpoint fails, the last error is rethrown.
            throw last ?: Shell.NotConnected()
        }

        const val SAFE: String = "100.77.0.5"

        const val FRONT_PORT: Int = 8443
    }
}
