package shell.protocol.make

import java.nio.CharBuffer
import shell.protocol.check.Proof
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.json.B64u
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.digestOf
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str

/**
 * The approval the phone signs. The PIN and the value are sealed separately, each bound to the
 * challenge's otn, and only an approve carries them or a tap.
 */
object Approval {

    /** PIN-AAD binds subject, verdict, otn and device. */
    fun pinAad(subject: String, otn: String, device: String): Json = obj(
        "t" to "pin-aad".j, "v" to 1.j, "subject" to subject.j, "verdict" to "approve".j,
        "otn" to otn.j, "device" to device.j)

    /** Value-AAD binds subject, otn and device. */
    fun valueAad(subject: String, otn: String, device: String): Json = obj(
        "t" to "value-aad".j, "v" to 1.j, "subject" to subject.j, "otn" to otn.j,
        "device" to device.j)

    /**
     * Request, PIN and value appear as hashes only, never as their content. An absent PIN, value
     * or session is written as null.
     */
    fun body(
        request: Json, challenge: Json, device: String, verdict: String,
        pin: Json?, value: Json?, session: String?,
    ): Json = obj(
        "t" to "approval".j, "v" to 1.j,
        "request" to hashOf(request).j, "requestId" to request["id"]!!,
        "verdict" to verdict.j, "device" to device.j,
        "otn" to challenge["otn"]!!, "expires" to challenge["expires"]!!,
        "opList" to request["op"]["list"]!!,
        "pin" to (pin?.let { hashOf(it).j } ?: JNull),
        "value" to (value?.let { hashOf(it).j } ?: JNull),
        "session" to (session?.j ?: JNull))

    /** A decline carries no secret and no tap. */
    fun decline(
        request: Json, challenge: Json, key: OwnerKey, session: String?,
    ): Json {
        // The pin and value are null here, so a decline's body never names an envelope.
        val body = body(request, challenge, key.device, "decline", null, null, session)
        return obj(
            "approval" to phoneSigned(key, body), "pin" to JNull,
            "value" to JNull, "tap" to JNull)
    }

    /**
     * Build an approval of the class the request carries, sealing only what the class takes.
     * The PIN is addressed to the pin key, the value to the key its destination names, each
     * with its own AAD. A missing or surplus argument is a program error.
     *
     * [counters] are passed to the check of the made tap; they may be omitted.
     */
    fun approve(
        request: Json, challenge: Json, key: OwnerKey, anchors: Json,
        pin: CharArray?, value: ByteArray?, tapper: Tapper?, session: String?,
        counters: Map<String, Long>? = null,
        fresh: (String) -> Agreement,
    ): Json {
        val opClass = request["op"]["class"].str
        val requestValue = request["value"]
        val deviceId = key.device
        val req = hashOf(request)
        val otn = challenge["otn"].str!!

        // A PIN goes exactly with classes other than tap and private-approve.
        require((opClass == "tap" || opClass == "private-approve") == (pin == null)) {
            "a PIN is sent with every approve but of the tap and private-approve classes"
        }
        require((requestValue is JNull) == (value == null)) {
            "a value is sent exactly when the request takes one"
        }
        require((opClass == "big" || opClass == "tap") == (tapper != null)) {
            "a tap is sent exactly for the big and tap classes"
        }
        require(opClass != "private-approve" || session != null) {
            "a private approval names the app's live session"
        }

        // The UTF-8 copy of the PIN is zeroed even if sealing throws. The caller's CharArray is
        // left untouched.
        val pinEnvelope = pin?.let {
            val bytes = utf8(it)
            try {
                // The AAD's subject is the request's hash, so the envelope binds to this request
                // and this otn.
                Seal.seal(key(anchors, "pin"), "pin", pinAad(req, otn, deviceId), bytes, fresh("pin"))
            } finally {
                bytes.fill(0)
            }
        }
        val valueEnvelope = value?.let {
            // The request's value says which anchor key it is sealed to and under which purpose.
            val to = requestValue["to"].str!!
            Seal.seal(
                key(anchors, to), requestValue["purpose"].str!!, valueAad(req, otn, deviceId),
                it, fresh("value"))
        }

        // The tap is made over the body's digest, so the body is built first.
        val body = body(request, challenge, deviceId, "approve", pinEnvelope, valueEnvelope, session)
        // The body carries the envelope hashes, so the tap covers the envelopes as well.
        val tapJson = tapper?.let {
            val digest = digestOf(body)
            val made = Tap.over(digest, Tap.creds(anchors), it)
            // The made tap is checked against the anchors and counters before it is sent.
            Proof.checkTap(made, digest, anchors, counters)
            made
        }
        return obj(
            "approval" to phoneSigned(key, body),
            "pin" to (pinEnvelope ?: JNull), "value" to (valueEnvelope ?: JNull),
            "tap" to (tapJson ?: JNull))
    }

    /** The key the anchors' keys object names, decoded from base64url. */
    private fun key(anchors: Json, name: String): ByteArray = B64u.decode(
        anchors["keys"][name].str!!)
}

/** Strict UTF-8: text that will not encode throws rather than being replaced. The encoder's
 *  buffer is wiped once the bytes are copied out. */
fun utf8(chars: CharArray): ByteArray {
    // The encoder reports unmappable input, such as a lone surrogate, as an exception.
    val buffer = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(chars))
    return ByteArray(buffer.remaining()).also {
        buffer.get(it)
        // The copy is taken first, then the encoder's array is zeroed.
        if (buffer.hasArray()) buffer.array().fill(0)
    }
}
