// Stand-in for the safe server (see README), the product's server that this repository does not
// hold: it listens on 127.0.0.1 only, builds and signs its documents with the project's own
// protocol code from its state and what the phone sends, and checks what the phone sends with the
// check code. It prints the console code a user types at first setup; its operator plays the
// server's other users through lines on standard input (`code`, `clock <±hours>`).
package shell.stubs

import java.io.Closeable
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import shell.protocol.check.Proto
import shell.protocol.check.sigOk
import shell.protocol.codes.Codes
import shell.protocol.crypto.P256
import shell.protocol.crypto.ScalarKey
import shell.protocol.crypto.kidOf
import shell.protocol.json.B64u
import shell.protocol.json.Hex
import shell.protocol.json.JArr
import shell.protocol.json.JNull
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.arr
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str
import shell.protocol.make.signed
import shell.protocol.wire.Frames

class SafeServer(
    private val host: String = "127.0.0.1",
    private val contactPort: Int = 4433,
    private val out: (String) -> Unit = ::println,
) : Closeable {
    private val random = SecureRandom()

    /** The server's identity and anchor keys, and the WireGuard key of the safe. */
    private val identity = key()
    private val anchorKeys = Proto.ANCHOR_KEYS.associateWith { key() }
    private val wg = com.wireguard.crypto.KeyPair().publicKey.bytes

    /** The one-time part of the console code now shown. */
    @Volatile
    private var oneTime = ByteArray(4).also(random::nextBytes)

    /** The server's own clock runs this far ahead of the machine's. */
    @Volatile
    private var skew = 0L

    private val sockets = mutableListOf<ServerSocket>()

    fun now(): Long = System.currentTimeMillis() + skew

    /** The console code a user types at first setup. */
    fun code(): String = Codes.consoleCode(identity.public, oneTime)

    /** Starts listening; the console code is printed. */
    fun start(): SafeServer = apply {
        listen(ServerSocket(contactPort, 50, InetAddress.getByName(host)))
        out("safe server: console code ${code()}")
    }

    override fun close() = synchronized(sockets) { sockets.forEach { it.close() } }

    /** One line of the operator's. */
    fun operator(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        when (words[0]) {
            "code" -> {
                oneTime = ByteArray(4).also(random::nextBytes)
                out("safe server: console code ${code()}")
            }
            "clock" -> {
                skew += (words.getOrNull(1)?.toDoubleOrNull() ?: 0.0).times(3_600_000).toLong()
                out("safe server: clock ${java.util.Date(now())}")
            }
            else -> out("safe server: operator commands: code | clock <±hours>")
        }
    }

    private fun listen(socket: ServerSocket) {
        synchronized(sockets) { sockets += socket }
        Thread({
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                Thread({ serve(client) }, "safe-server-call").apply { isDaemon = true }.start()
            }
        }, "safe-server-${socket.localPort}").apply { isDaemon = true }.start()
    }

    /** Answers each framed call on [client] until it closes. */
    private fun serve(client: Socket) = client.use {
        while (true) {
            val call = try { Frames.read(it.getInputStream()) } catch (e: Exception) { null } ?: break
            val reply = try {
                obj("id" to call["id"]!!, "ok" to true.j, "result" to route(call["route"].str, call["body"]))
            } catch (e: Refusal) {
                obj("id" to call["id"]!!, "ok" to false.j, "error" to obj("code" to e.code.j, "message" to e.message!!.j))
            }
            Frames.write(it.getOutputStream(), reply)
        }
    }

    /** A refusal answered to the phone: [code] and the check that failed. */
    class Refusal(val code: String, why: String) : Exception(why)

    private fun refuse(why: String): Nothing = throw Refusal("check", why)

    private fun route(route: String?, body: Json?): Json = when (route) {
        "setup.ask" -> setupAsk(body["ask"])
        else -> throw Refusal("route", "no route $route here")
    }

    // ── setup ──

    private fun setupAsk(ask: Json?): Json {
        val b = ask["body"]
        val phone = B64u.bytesOf(b["phone"], 65) ?: refuse("setup-ask-shape")
        if (!sigOk(ask, phone, Proto.contextOf("owner", "setup-ask")) || b["t"].str != "setup-ask") refuse("setup-ask-signature")
        if (b["oneTime"].str != Hex.encode(oneTime)) refuse("setup-ask-code")
        val person = b["person"].str ?: refuse("setup-ask-shape")
        val offer = obj(
            "t" to "setup-offer".j, "v" to 1.j, "identity" to B64u.encode(identity.public).j,
            "keys" to JObj(anchorKeys.mapValues { B64u.encode(it.value.public).j }),
            "wg" to B64u.encode(wg).j, "oneTime" to Hex.encode(oneTime).j, "phone" to kidOf(phone).j, "at" to now().j,
        )
        val registry = obj(
            "t" to "registry".j, "v" to 1.j, "gen" to 1.j, "issued" to now().j,
            "targets" to arr(obj("id" to "safe".j, "kind" to "box".j, "attrs" to obj())),
        )
        val list = opList()
        val created = now()
        val request = obj(
            "t" to "request".j, "v" to 1.j, "id" to hex(16).j, "seq" to 1.j, "person" to person.j,
            "origin" to obj("device" to kidOf(phone).j), "created" to created.j, "expires" to (created + REQUEST_MS).j,
            "op" to obj("list" to hashOf(list).j, "name" to "trust.op-list".j, "class" to "big".j, "target" to JNull,
                "args" to obj("version" to list["version"]!!, "digest" to hashOf(list).j)),
            "registry" to obj("gen" to 1.j, "digest" to hashOf(registry).j),
            "value" to JNull, "copy" to obj("gen" to 0.j, "head" to Proto.ZERO_HEAD.j), "flags" to arr(),
        )
        val challenge = obj(
            "t" to "challenge".j, "v" to 1.j, "request" to hashOf(request).j, "otn" to hex(16).j,
            "expires" to (created + REQUEST_MS).j,
        )
        return obj(
            "offer" to signed(identity, offer),
            "first" to obj(
                "list" to list, "registry" to signed(identity, registry),
                "request" to signed(anchorKeys.getValue("sign"), request), "challenge" to challenge,
            ),
        )
    }

    /** The operations this server offers, by name. */
    private fun opList(): Json = obj(
        "t" to "op-list".j, "v" to 1.j, "version" to 1.j,
        "ops" to JArr(listOf(
            op("lockout.clear", "tap", obj(), JNull, "Clear the lockout"),
            op("pin.forgot", "tap", obj(), obj("to" to "pin".j, "purpose" to "pin-new".j), "Set a new approval PIN"),
            op("recovery.cancel", "tap", obj("pending" to obj("type" to "id".j)), JNull, "Cancel the recovery {pending}"),
            op("safe.unlock-hw", "money",
                obj("recipient" to obj("type" to "hash".j), "wrap" to obj("type" to "envelope".j, "purpose" to "vault-key".j)),
                obj("to" to "unlock".j, "purpose" to "unlock-vault".j), "Unlock the safe with a hardware key"),
            op("trust.op-list", "big", obj("version" to obj("type" to "int".j), "digest" to obj("type" to "hash".j)), JNull,
                "Trust operations list version {version}"),
        ).sortedBy { it["name"].str }),
    )

    private fun op(name: String, cls: String, args: Json, value: Json, words: String): Json = obj(
        "name" to name.j, "class" to cls.j, "target" to JNull, "args" to args, "value" to value, "card" to obj("en" to words.j),
    )

    private fun hex(bytes: Int) = Hex.encode(ByteArray(bytes).also(random::nextBytes))

    private fun key(): ScalarKey = ScalarKey(P256.to32(BigInteger(256, random).mod(P256.N.subtract(BigInteger.ONE)).add(BigInteger.ONE)))

    companion object {
        private const val REQUEST_MS = 3_600_000L

        /** The server on its own: operator lines from standard input. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = SafeServer().start()
            while (true) server.operator(readLine() ?: break)
            server.close()
        }
    }
}
