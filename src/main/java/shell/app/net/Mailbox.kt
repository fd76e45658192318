package shell.app.net

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import shell.protocol.check.n
import shell.protocol.check.exactKeys
import shell.protocol.check.isInt
import shell.protocol.device.Refused
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.json.parseCanonical
import shell.protocol.json.str

/**
 * The reference [Relay] over the mail wire, with the link certificate pinned
 * through [PinnedTls].
 *
 * The deadline is enforced: a watchdog closes the socket once [deadlineMs]
 * has passed, so a connection that keeps answering slowly cannot run an
 * exchange past it.
 */
class Mailbox(
    authority: X509Certificate,
    private val room: InetSocketAddress,
    private val deadlineMs: Long = DEADLINE_MS,
    socket: () -> Socket = { Network.hubSocket() },
) : Relay {

    // One socket per exchange.
    private val tls = PinnedTls(authority, socket)
    // An unresolved address has no InetAddress, so construction fails here.
    private val host: String = room.address.hostAddress!!

    override fun post(to: String, body: Json): Long {
        val reply = exchange("POST", "/mail", canonicalBytes(obj("to" to to.j, "body" to body)))
        if (!exactKeys(reply, "n") || !isInt(reply["n"])) throw IOException("the mailbox's answer to a post")
        return reply["n"].n!!
    }

    override fun read(after: Long): List<Relay.Item> {
        val reply = exchange("GET", "/mail?after=$after", null)
        val items = reply["items"].list
        if (!exactKeys(reply, "items") || items == null) throw IOException("the mailbox's answer to a read")
        // Items without an integer number are dropped. Other malformed items keep their number, so
        // the cursor can still move past them.
        return items.mapNotNull {
            when {
                !isInt(it["n"]) -> null
                exactKeys(it, "n", "to", "body") && it["to"].str != null ->
                    Relay.Item(it["n"].n!!, it["to"].str!!, it["body"]!!)
                // Any other shape keeps only its number.
                else -> Relay.Item(it["n"].n!!, "", JNull)
            }
        }
    }

    private fun exchange(method: String, target: String, body: ByteArray?): Json {
        // The watchdog and the connection open race: without a flag flipped
        // under the lock, a deadline that fires between `tls.open` returning
        // and the socket being published closes nothing, and the exchange
        // runs on past its deadline.
        val lock = Any()
        var pending: Socket? = null
        var cancelled = false
        // Closing the socket makes any blocked read or write throw, which ends the exchange
        // however slowly the peer answers.
        val deadline = watchdog.schedule({
            synchronized(lock) { cancelled = true; pending?.close() }
        }, deadlineMs, TimeUnit.MILLISECONDS)
        try {
            return tls.open(host, room, TIMEOUT_MS, true) { socket ->
                synchronized(lock) {
                    pending = socket
                    // If the deadline fired before the socket existed, the socket is closed on
                    // arrival.
                    if (cancelled) socket.close()
                }
            }.use { socket ->
                val head = buildString {
                    append("$method $target HTTP/1.1\r\n")
                    append("host: $host:${room.port}\r\n")
                    if (body != null)
                        append("content-type: application/json\r\ncontent-length: ${body.size}\r\n")
                    // Every exchange uses its own socket, so the peer is told to close after one
                    // answer.
                    append("connection: close\r\n\r\n")
                }
                BufferedOutputStream(socket.getOutputStream()).apply {
                    write(head.toByteArray(Charsets.US_ASCII))
                    if (body != null) write(body)
                    flush()
                }
                val input = BufferedInputStream(socket.getInputStream())
                val answer = Http.head(input)
                // 200 answers and 400 refusals; anything else is an error.
                if (answer.code != 200 && answer.code != 400)
                    throw IOException("the mailbox answered ${answer.code}")
                val bytes = Http.body(input, answer)
                val json = try { parseCanonical(bytes) } catch (e: Exception) {
                    throw IOException("the mailbox's answer is not canonical JSON", e)
                }
                if (answer.code != 200) {
                    val why = json["refused"].str
                    if (!exactKeys(json, "refused") || why == null)
                        throw IOException("the mailbox's 400 is no refusal")
                    // A refusal is thrown as Refused rather than IOException, so the poller can
                    // record it as a delivery result.
                    throw Refused(why)
                }
                json
            }
        } finally {
            // A finished exchange must not leave the watchdog armed.
            deadline.cancel(false)
        }
    }

    companion object {
        /** One whole exchange, from first byte to last. */
        const val DEADLINE_MS = 20_000L
        /**
         * This is smaller than DEADLINE_MS, so a single stall fails before the whole-exchange
         * watchdog does.
         */
        const val TIMEOUT_MS = 15_000

        // Daemon, so a pending deadline never keeps the process alive.
        private val watchdog = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "mail-deadline").apply { isDaemon = true }
        }
    }
}
