package shell.protocol.check

import java.util.Base64

import shell.protocol.codes.Codes
import shell.protocol.crypto.Ecdsa
import shell.protocol.json.B64u
import shell.protocol.json.JNull
import shell.protocol.json.Json

// Checks over received bytes; each failure is reported under its check name.

object Received {
    // A stored object's bytes must parse as canonical JSON.
    fun canonical(bytes: ByteArray): Json {
        val json = tryParse(bytes)
        check(json != null, "canonical-parse")
        return json ?: JNull
    }

    // Strict wire-form signature verification: base64url that round-trips
    // through the canonical encoding, then an ECDSA check over the message.
    fun signature(pub: ByteArray, message: ByteArray, sig: String) {
        val raw = try {
            Base64.getUrlDecoder().decode(sig)
        } catch (e: IllegalArgumentException) { null }
        // Decoding and re-encoding must return the same string, so each signature has exactly one
        // accepted text form.
        check(raw != null && B64u.encode(raw) == sig, "signature-encoding")
        check(Ecdsa.verify(pub, message, raw), "signature-verify")
    }

    // A rendered sheet B code. A code that fails to decode fails this
    // same check.
    fun sheetB(code: String): ByteArray {
        val pub = try {
            Codes.readSheetBCode(code)
        } catch (e: Codes.CodeError) {
            null
        }
        // A CodeError fails this check instead of escaping; other exceptions still propagate.
        check(pub != null, "sheet-b-check")
        return pub ?: ByteArray(0)
    }
}
