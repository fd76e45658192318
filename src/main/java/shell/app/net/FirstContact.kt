package shell.app.net

import com.wireguard.config.Config

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import shell.protocol.check.NetworkPlan
import shell.protocol.codes.Codes
import shell.protocol.crypto.Kdf
import shell.protocol.wire.Connection

/**
 * First contact with the safe server: the tunnel keys derived from the console code, the tunnel
 * plan and config built from them, and the cleartext connection to the server inside the tunnel.
 */
object FirstContact {

    const val SERVER = "100.77.254.1" // the server's tunnel address
    const val PHONE = "100.77.254.2" // the phone's tunnel address
    const val PORT = 4433
    const val WG_PORT = 51877
    const val TIMEOUT_MS = 15_000
    private const val INFO = "bridge/1/first-contact"

    /** The phone's private key and the server's public key. */
    class Keys(val phone: ByteArray, val server: ByteArray)

    /** A clamped copy of [k], as X25519 private keys are clamped. */
    fun clamp(k: ByteArray): ByteArray {
        val clamped = k.copyOf()
        /**
         * This clears the low three bits of byte 0. For example, 0xFF becomes 0xF8.
         */
        clamped[0] = (clamped[0].toInt() and 0xf8).toByte()
        /**
         * This clears the top bit of byte 31 and sets the one below it, so 0xFF and 0x00 become
         * 0x7F and 0x40. [k] needs at least 32 bytes.
         */
        clamped[31] = (clamped[31].toInt() and 0x7f or 0x40).toByte()
        return clamped
    }

    /**
     * Derives both tunnel keys from the console code: the first half of the derived bytes is the
     * server's private key, of which only the public key is kept; the second half is the phone's.
     */
    fun keys(code: String): Keys {
        val read = Codes.readConsoleCode(code)
        // Each run yields 64 bytes, from the commitment and one-time part joined, with an empty
        // salt, so the same code always gives the same pair of keys.
        val bits = Kdf.hkdf(read.commitment + read.oneTime, byteArrayOf(), INFO.toByteArray(Charsets.US_ASCII), 64)
        val secret = clamp(bits.copyOfRange(0, 32))
        try {
            // Both halves are copies, so wiping [bits] and [secret] afterwards leaves the returned
            // keys intact.
            return Keys(clamp(bits.copyOfRange(32, 64)), Tunnel.publicOf(secret))
        } finally {
            bits.fill(0) // the derived secrets, wiped once used
            secret.fill(0)
        }
    }

    /**
     * The shape of what was typed at the address line: a public address, optionally followed by
     * `:` and [WG_PORT].
     */
    fun address(typed: String): Typed {
        val given = typed.trim()
        // With no ':' this is the whole input.
        val host = given.substringBefore(':')
        // Scope first, port second.
        if (!NetworkPlan.publicAddress(host)) return Typed.NotPublic
        // Everything after the first ':' must read exactly 51877. A leading zero, an empty port or
        // a second ':' gives OtherPort.
        if (given.contains(':') && given.substringAfter(':') != "$WG_PORT") return Typed.OtherPort
        return Typed.Public(host)
    }

    const val ADDRESS_CHARACTERS = "0123456789.:"

    /** What was typed at the address line. */
    sealed interface Typed {
        data class Public(val ip: String) : Typed // a public address, on [WG_PORT] if it named a port at all
        data object NotPublic : Typed // not a public address
        data object OtherPort : Typed // a public address with a port other than [WG_PORT]
    }

    /** The first-contact tunnel plan: the fixed tunnel addresses and the server at [ip]. */
    fun plan(keys: Keys, ip: String): Tunnel.Plan {
        // Checked again here, since a plan can be built without going through [address].
        if (!NetworkPlan.publicAddress(ip))
            throw IllegalArgumentException("the safe server's public address")
        return Tunnel.Plan(
            address = "$PHONE/32",
            safe = Tunnel.Peer(keys.server, "$ip:$WG_PORT", "$SERVER/32"),
            hub = null,
        )
    }

    /** The first-contact tunnel config for the console code and the server at [ip]. */
    fun config(code: String, ip: String, app: String): Config {
        val paired = keys(code)
        return Tunnel.config(paired.phone, plan(paired, ip), app)
    }

    /** Opens the cleartext connection to the server's tunnel address. */
    @Throws(IOException::class)
    fun connect(socket: () -> Socket = Network::safeSocket): Connection {
        val tcp = socket()
        try {
            tcp.soTimeout = TIMEOUT_MS
            val addr = InetSocketAddress(InetAddress.getByAddress(NetworkPlan.ipv4(SERVER)), PORT) // the numeric literal, never resolved
            tcp.connect(addr, TIMEOUT_MS)
        } catch (e: Exception) {
            tcp.close()
            throw e
        }
        return Connection(tcp.getInputStream(), tcp.getOutputStream(), onClose = tcp::close) // closing the connection closes the socket
    }
}
