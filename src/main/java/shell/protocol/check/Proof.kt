/*
 * Checks an approval proof and its hardware tap for one operation. checkProof checks the request's
 * shape, time span and operation, including class "big" and matching args. It then requires an
 * approval that approves this exact request with a pin, and passes the tap with the approval's
 * digest to checkTap. checkTap matches the tap to an anchored credential, then checks its
 * challenge, flags, ECDSA signature and, when counters are given, its counter. Each failed check
 * raises its own label.
 */
package shell.protocol.check

import shell.protocol.crypto.Ecdsa
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.digestOf
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.list
import shell.protocol.json.sha256
import shell.protocol.json.str

/**
 * Checks taps and the approval proofs that carry them.
 */
object Proof {
    private fun tapShape(t: Json?): Boolean =
        exactKeys(t, "cred", "authData", "clientData", "sig") &&
            listOf("cred", "authData", "clientData", "sig").all { bytesOf(t[it]) != null }

    /**
     * authData must be exactly 37 bytes: the 32-byte RP hash, one flags byte at index 32, then the
     * four counter bytes.
     */
    private fun authRpOk(a: ByteArray): Boolean =
        a.size == 37 && a.copyOfRange(0, 32).contentEquals(Proto.RP_HASH)

    fun countOf(tap: Json?): Long {
        val a = bytesOf(tap["authData"]) ?: return 0
        // Bytes 33 to 36 form a big-endian unsigned counter, so 00 00 01 02 gives 258; authData
        // shorter than 37 bytes gives 0.
        return if (a.size >= 37) ((a[33].toLong() and 0xFF) shl 24) or
            ((a[34].toLong() and 0xFF) shl 16) or ((a[35].toLong() and 0xFF) shl 8) or
            (a[36].toLong() and 0xFF) else 0
    }

    /**
     * Verify a tap against the digest's challenge and the key of an anchored
     * operator with the same credential. Returns its counter.
     */
    fun checkTap(tap: Json?, digest: ByteArray, anchors: Json?, counters: Map<String, Long>?): Long {
        check(tapShape(tap), "tap-shape")
        // The first operator in the anchors' hw list with the same credential wins; a missing list
        // leaves the anchor null and fails.
        val anchor = anchors["hw"].list?.firstOrNull { op ->
            op["fido"]["cred"].str == tap["cred"].str
        }
        check(anchor != null, "tap-anchor")
        // clientData must be exactly the one built for this digest.
        val clientData = bytesOf(tap["clientData"]) ?: ByteArray(0)
        check(clientData.contentEquals(Proto.clientDataFor(digest)), "tap-challenge")
        val authData = bytesOf(tap["authData"]) ?: ByteArray(0)
        val flags = if (authData.size > 32) authData[32].toInt() and 0xFF else 0
        // Bit 0x01 must be set and both bits of 0xC0 clear, so flags 0x05 pass while 0x41 fail.
        check(authRpOk(authData) && (flags and 0x01) == 1 && (flags and 0xC0) == 0, "tap-flags")
        val signed = authData + sha256(clientData)
        check(
            Ecdsa.verify(bytesOf(anchor?.get("fido")?.get("pub"), 65), signed, bytesOf(tap["sig"])),
            "tap-signature",
        )
        // The counter must rise past the last one seen for this credential.
        val count = countOf(tap)
        if (counters != null) {
            val prev = counters[tap["cred"].str] ?: 0L
            // Two zero counters pass; otherwise the count must exceed the stored one, so 7 after 7
            // fails.
            check(!((prev != 0L || count != 0L) && count <= prev), "tap-counter")
        }
        return count
    }

    /** Check a proof's request, approval and tap for the given operation. */
    fun checkProof(proof: Json?, anchors: Json?, opName: String, args: Json?): Long {
        val req = proof["request"]
        val app = proof["approval"]
        check(
            exactKeys(proof, "request", "approval", "tap") && requestShape(req) &&
                spanOk(req["created"], req["expires"], Proto.REQUEST_MS) && approvalShape(app),
            "proof-shape",
        )
        check(
            req["op"]["name"].str == opName &&
                req["op"]["class"].str == "big" &&
                sameJson(req["op"]["args"], args),
            "proof-op",
        )
        check(
            app["request"].str == hashOf(req!!) &&
                app["requestId"].str == req["id"].str &&
                app["verdict"].str == "approve" &&
                app["pin"] !is JNull && app["pin"] != null,
            "proof-approval",
        )
        // Counters are null here, so no rise is required; the caller receives the counter.
        return checkTap(proof["tap"], digestOf(app!!), anchors, null)
    }
}
