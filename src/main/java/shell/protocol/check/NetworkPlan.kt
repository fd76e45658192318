package shell.protocol.check

import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.str

/**
 * Checks a network plan's shape and reads it into a [Plan].
 */
object NetworkPlan {
    private val BOXES: String = "100.77.0.0/17"

    private val DEVICES: String = "100.77.128.0/18"

    const val RANGE: String = "100.77.0.0/16"

    /** Blocks whose addresses do not count as public. */
    private val NOT_PUBLIC = listOf(
        "0.0.0.0/8", "10.0.0.0/8",
        "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16",
        "172.16.0.0/12", "192.168.0.0/16", "224.0.0.0/4",
        "192.0.2.0/24", "198.51.100.0/24", "203.0.113.0/24",
    )

    /** An endpoint: group 1 is the IP, group 2 the port. */
    private val ENDPOINT = Regex("([0-9.]+):([1-9][0-9]{0,4})")

    fun ipv4(s: String?): ByteArray? {
        val parts = s?.split('.') ?: return null
        if (parts.size != 4) return null
        return ByteArray(4) { i ->
            val p = parts[i]
            if (p.isEmpty() || p.length > 3 || p.any { it !in '0'..'9' }) return null
            if (p.length > 1 && p[0] == '0') return null   // a leading zero is refused
            val n = p.toInt()
            if (n > 255) return null
            n.toByte()
        }
    }

    /** Is this address inside the CIDR block? */
    private fun inside(cidr: String, ip: String?): Boolean {
        val addr = ipv4(ip) ?: return false
        val (net, bitsS) = cidr.split('/')
        val bits = bitsS.toInt()
        val mask = (1L shl (32 - bits))
        val base = ipv4(net)!!.number() / mask * mask
        val n = addr.number()
        return n in base until base + mask
    }

    private fun portOk(p: Json?): Boolean = isInt(p) && (p.n!! in 1L..65535L)

    private fun wgOk(s: Json?): Boolean = bytesOf(s, 32) != null

    private fun endpointOk(e: Json?): Boolean {
        val m = ENDPOINT.matchEntire(e.str ?: return false) ?: return false
        return publicAddress(m.groupValues[1]) && m.groupValues[2].toInt() in 1..65535
    }

    /** A well-formed IPv4 address outside every non-public block. */
    fun publicAddress(ip: String?): Boolean =
        ipv4(ip) != null && NOT_PUBLIC.none { inside(it, ip) }

    private fun boxOk(a: Json?): Boolean = inside(BOXES, a.str)

    /** The plan has the expected keys, and every stated fact agrees with the rest. */
    fun shape(p: Json?): Boolean {
        val hub = p["hub"]
        val safe = p["safe"]
        val room = p["room"]
        return exactKeys(p, "t", "v", "address", "range", "hub", "safe", "room") &&
            p["t"].str == "network" &&
            isOne(p["v"]) &&
            inside(DEVICES, p["address"].str) &&
            p["range"].str == RANGE &&
            exactKeys(hub, "wg", "endpoint", "address") &&
            wgOk(hub["wg"]) && endpointOk(hub["endpoint"]) && boxOk(hub["address"]) &&
            exactKeys(safe, "wg", "endpoint", "address", "host", "port") &&
            wgOk(safe["wg"]) && endpointOk(safe["endpoint"]) &&
            boxOk(safe["address"]) && isText(safe["host"]) && portOk(safe["port"]) &&
            // The room sits on the hub's address.
            exactKeys(room, "address", "port") &&
            room["address"].str == hub["address"].str && portOk(room["port"]) &&
            // The two peers differ in address and key.
            safe["address"].str != hub["address"].str &&
            safe["wg"].str != hub["wg"].str
    }

    class Peer(
        /** The peer's 32-byte key, raw. */
        val wg: ByteArray,
        /** Reachable at, as IP and port. */
        val endpoint: String,
        /** The peer's address inside its box. */
        val address: String,
    )

    class Plan(
        /** The plan's own address. */
        val address: String,
        /** The plan's range. */
        val range: String,
        /** The hub peer. */
        val hub: Peer,
        /** The safe peer. */
        val safe: Peer,
        /** The safe peer's host. */
        val safeHost: String,
        /** The safe peer's port. */
        val safePort: Int,
        /** The room's address. */
        val roomAddress: String,
        /** The room's port. */
        val roomPort: Int,
    )

    /** Read a shaped plan, checking before it answers. */
    fun read(p: Json?): Plan {
        check(shape(p), "plan-shape")
        fun peerOf(j: Json?): Peer =
            Peer(
                wg = bytesOf(j["wg"], 32)!!,
                endpoint = j["endpoint"].str!!,
                address = j["address"].str!!,
            )
        return Plan(
            address = p["address"].str!!,
            range = p["range"].str!!,
            hub = peerOf(p["hub"]),
            safe = peerOf(p["safe"]),
            safeHost = p["safe"]["host"].str!!,
            safePort = p["safe"]["port"].n!!.toInt(),
            roomAddress = p["room"]["address"].str!!,
            roomPort = p["room"]["port"].n!!.toInt(),
        )
    }

    private fun ByteArray.number(): Long = fold(0L) { n, b -> n * 256 + (b.toLong() and 0xFF) }
}
