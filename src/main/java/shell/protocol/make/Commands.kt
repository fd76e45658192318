package shell.protocol.make

import java.security.SecureRandom
import shell.protocol.check.Proto
import shell.protocol.json.Hex
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.digestOf
import shell.protocol.json.j
import shell.protocol.json.obj

/**
 * Builds command argument objects and the phone-signed commands and fetches that carry them.
 * Every signed one leaves via `phoneSigned`.
 */
object Commands {
    /** Stop carries no arguments. */
    fun stop(): Json = obj()

    /** Arguments naming the device to remove. */
    fun remove(device: String): Json = obj("device" to device.j)

    /** Arguments naming the lost device and its pending key. */
    fun markLost(target: String, pending: String): Json =
        obj("device" to target.j, "pending" to pending.j)

    /** Arguments naming the pass that ends. */
    fun passEnd(pass: String): Json = obj("pass" to pass.j)

    /** A request for a fresh ticket of the given kind. */
    fun ticketRequest(kind: String): Json = obj("kind" to kind.j)

    /** The position reached and the request it leaves open. */
    fun seen(seq: Long, request: String): Json = obj("seq" to seq.j, "request" to request.j)

    /** A report of a fork: the key, the held value first, then the offered one. */
    fun forkReport(key: String, held: Json, offered: Json): Json =
        obj("key" to key.j, "held" to held, "offered" to offered)

    /** 16 random bytes, hex-encoded: the nonce a signed body carries. */
    fun nonce(): String {
        // Hex encoding gives two characters per byte, so the nonce is always 32 characters long. A
        // new SecureRandom is made on each call.
        val b = ByteArray(16)
        SecureRandom().nextBytes(b)
        return Hex.encode(b)
    }

    /**
     * A command body: `t` command, `v` 1, the device this key belongs to, the kind name,
     * the arguments under `args`, then `at` and `nonce`.
     */
    fun body(device: String, name: String, args: Json, at: Long, nonce: String): Json =
        obj(
            "t" to "command".j,
            "v" to 1.j,
            "device" to device.j,
            "name" to name.j,
            "args" to args,
            "at" to at.j,
            "nonce" to nonce.j,
        )

    /**
     * The phone-signed command as `{ command, tap }`, `tap` null unless there is one.
     * Throws on a kind the round key signs (that command travels through [report]) and
     * when a tap is given for any kind but device.mark-lost, or missing for it.
     */
    fun send(
        key: OwnerKey, name: String, args: Json, at: Long, nonce: String,
        tap: Pair<List<ByteArray>, Tapper>? = null,
    ): Json {
        // Kinds in Proto.ROUND_COMMANDS are refused before anything is signed, so an owner key
        // never signs one. Those kinds leave through report under a RoundKey.
        require(name !in Proto.ROUND_COMMANDS) { "the round key sends $name" }
        // This compares two booleans, so it fails both ways. A device.mark-lost with no tap
        // throws, and a tap given for any other kind throws.
        require((name == "device.mark-lost") == (tap != null)) { "only device.mark-lost takes a tap" }
        val cmd = body(key.device, name, args, at, nonce)
        // The tap covers the digest of the unsigned body, not the signed wrapper. When there is no
        // tap, `tap` is still present and holds JNull.
        val tapJson = tap?.let { (chain, tapper) -> Tap.over(digestOf(cmd), chain, tapper) } ?: JNull
        return obj("command" to phoneSigned(key, cmd), "tap" to tapJson)
    }

    /** fork.report travels under the round key and never takes a tap. */
    fun report(key: RoundKey, report: Json, at: Long, nonce: String): Json =
        obj(
            "command" to phoneSigned(
                key, body(key.device, "fork.report", report, at, nonce)
            ),
            "tap" to JNull,
        )

    /**
     * A fetch signed by `key`, speaking as `from = key.device`.
     *
     * A recovery fetch names no `after`, every other fetch names one; only a cards fetch
     * with `after` above 0 names a `request`. Other combinations are rejected here.
     */
    fun fetch(
        key: RoundKey, what: String, after: Long?, request: String?, at: Long,
    ): Json {
        // A recovery fetch with after = 5 is rejected, and so is a cards fetch with after = null.
        require((what == "recovery") == (after == null)) {
            "a recovery fetch names no after, every other fetch one"
        }
        // A null `after` counts as 0 here. A cards fetch with after = 0 must have request = null,
        // while one with after = 3 must name a request. Any non-cards fetch that names a request
        // is rejected.
        require(((what == "cards") && (after ?: 0L) > 0L) == (request != null)) {
            "a cards fetch above 0 names its request, every other fetch none"
        }
        // When `after` or `request` is absent it is written as JNull, so every fetch body has the
        // same seven keys.
        return phoneSigned(
            key,
            obj(
                "t" to "fetch".j,
                "v" to 1.j,
                "what" to what.j,
                "from" to key.device.j,
                "after" to (after?.j ?: JNull),
                "request" to (request?.j ?: JNull),
                "at" to at.j,
            ),
        )
    }
}
