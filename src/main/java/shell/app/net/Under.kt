/*
 * Pairs an Android network with a set of addresses; equal instances have equal fields.
 */
package shell.app.net

import java.net.InetAddress

internal data class Under(val network: android.net.Network, val addresses: Set<InetAddress>)
