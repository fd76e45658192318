package shell.protocol.wire

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import shell.protocol.check.exactKeys
import shell.protocol.check.isInt
import shell.protocol.check.isObj
import shell.protocol.json.CanonicalError
import shell.protocol.json.JBool
import shell.protocol.json.JStr
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.long
import shell.protocol.json.obj
import shell.protocol.json.parseCanonical

/**
 * The frames: a four-byte big-endian length, then the body's canonical bytes and nothing
 * else. Reading refuses an oversize length before allocating, and a body that does not parse
 * as canonical.
 */
object Frames {
    const val MAX_FRAME = 1_048_576

    /** The routes the phone calls. */
    val PHONE_ROUTES = setOf(
        "fetch", "approve", "command", "device.ask", "enrol.submit", "recover.start",
        "recover.status", "recovery.anchors", "setup.ask", "setup.claim", "copy.receipt",
        "contact.answer", "ca.cert", "status", "restore.fetch", "restore.handoff",
        "session.open", "session.end", "restore.cancel",
    )

    private val ROUTE = Regex("^[a-z][a-z0-9.-]{0,63}$")

    @Throws(Bad::class)
    fun encode(value: Json): ByteArray {
        val body = canonicalBytes(value)
        if (body.size > MAX_FRAME) throw Bad("frame-size")
        val length = body.size
        // Big-endian length. For example, a 300-byte body gets the prefix 00 00 01 2C.
        val prefix = byteArrayOf(
            (length ushr 24).toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(),
            length.toByte(),
        )
        return prefix + body
    }

    @Throws(IOException::class, Bad::class)
    fun write(out: OutputStream, value: Json) {
        out.write(encode(value))
        out.flush()
    }

    /** One frame, or null at a clean close before any byte of it. */
    @Throws(IOException::class, Bad::class)
    fun read(input: InputStream): Json? {
        val head = readFully(input, 4, atStart = true) ?: return null
        // The length is read as a Long so a high first byte stays positive. For example,
        // 0x80000000 reads as 2147483648 and fails the size check instead of turning negative.
        val length =
            ((head[0].toLong() and 0xff) shl 24) or ((head[1].toLong() and 0xff) shl 16) or
                ((head[2].toLong() and 0xff) shl 8) or (head[3].toLong() and 0xff)
        // This check comes before readFully allocates, so an oversize length never claims a
        // buffer.
        if (length > MAX_FRAME) throw Bad("frame-size")
        // This cannot be null, because readFully returns null only when atStart is true.
        val body = readFully(input, length.toInt(), atStart = false)!!
        return try {
            parseCanonical(body)
        } catch (e: CanonicalError) {
            throw Bad("frame-canonical")
        }
    }

    @Throws(IOException::class, Bad::class)
    private fun readFully(input: InputStream, n: Int, atStart: Boolean): ByteArray? {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            // A read may return fewer bytes than asked, so this loops until n bytes have arrived.
            val r = input.read(buf, off, n - off)
            if (r < 0) {
                // An end of stream before the first header byte is a clean close. An end anywhere
                // later is a cut frame.
                if (atStart && off == 0) return null
                throw Bad("frame-cut")
            }
            off += r
        }
        return buf
    }

    /**
     * A call's frame — {id, route, body}. The route must be one the phone calls and
     * well-formed, and the body must be an object.
     */
    fun call(id: Long, route: String, body: Json): Json {
        // The route must be in the set and also match the pattern.
        require(route in PHONE_ROUTES && ROUTE.matches(route)) { "the phone calls no route $route" }
        require(isObj(body)) { "a call's body is an object" }
        return obj("id" to id.j, "route" to route.j, "body" to body)
    }

    /** A reply — exact keys, one answer, and the id the call carried. */
    @Throws(Bad::class)
    fun reply(frame: Json, id: Long): Reply {
        val ok = frame["ok"]
        val shaped = when {
            // ok must be exactly true or false. Any other value, or a missing ok, is a reply-shape
            // error.
            ok == JBool(true) -> exactKeys(frame, "id", "ok", "result")
            ok == JBool(false) -> exactKeys(frame, "id", "ok", "error") && errorShape(frame["error"])
            else -> false
        }
        // The shape and the id type are checked before the id is compared, so reply-id only means
        // a well-formed reply with another id.
        if (!shaped || !isInt(frame["id"])) {
            throw Bad("reply-shape")
        }
        if (frame["id"].long != id) {
            throw Bad("reply-id")
        }
        if (ok == JBool(true)) return Reply.Ok(frame["result"]!!)
        val error = frame["error"]
        return Reply.Failed(
            (error["code"] as JStr).value,
            (error["message"] as JStr).value,
            (error["stage"] as? JStr)?.value,
        )
    }

    /**
     * stage is optional, but when present it must be a string like code and message.
     */
    private fun errorShape(e: Json?): Boolean =
        (exactKeys(e, "code", "message") ||
            exactKeys(e, "code", "message", "stage") && e["stage"] is JStr) &&
            e["code"] is JStr && e["message"] is JStr

    /** The frame this side cannot emit, or the reader cannot trust. */
    class Bad(val reason: String) : Exception(reason)
}
