package shell.protocol.make

import shell.protocol.crypto.Kdf
import shell.protocol.crypto.Signer
import shell.protocol.json.Hex
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.obj

/**
 * One phone's enrolment: the applicant's signed `enrol` with its MAC, or the recovery
 * pair with the start sheet A signs.
 */
object EnrolMake {
    /** The enrolling device's kind, keys, name and attestation. */
    class Device(
        val kind: String,
        val keys: Json,
        val name: String,
        val attestation: Json,
    )

    /**
     * enrol and recover share this layout and differ only in `t`. A field change here alters both
     * bodies and what their signatures and MAC cover.
     */
    private fun body(t: String, ticket: String, d: Device, at: Long): Json =
        obj(
            "t" to t.j,
            "v" to 1.j,
            "ticket" to ticket.j,
            "kind" to d.kind.j,
            "keys" to d.keys,
            "name" to d.name.j,
            "at" to at.j,
            "attestation" to d.attestation,
        )

    /** The signed enrolment with an HMAC under `secret` over the body's canonical bytes. */
    fun submission(key: OwnerKey, ticket: String, d: Device, at: Long, secret: ByteArray): Json {
        /**
         * The MAC covers the canonical bytes of the unsigned body, not the signed wrapper. A
         * checker can therefore recompute it from `enrol.body` and the shared secret alone.
         */
        val enrol = body("enrol", ticket, d, at)
        return obj(
            "enrol" to phoneSigned(key, enrol),
            "mac" to Hex.encode(Kdf.hmac(secret, canonicalBytes(enrol))).j,
        )
    }

    /**
     * The recovery pair: the phone's signed recovery, then the start sheet A signs, which
     * names the recovery body's hash.
     */
    fun recover(
        key: OwnerKey, sheetA: Signer, ticket: String, d: Device, at: Long,
    ): Json {
        // The start sheet binds to this recovery through hashOf(rec), the unsigned body. Any
        // change to `rec` after this point would break that link.
        val rec = body("recover", ticket, d, at)
        return obj(
            "recover" to phoneSigned(key, rec),
            "start" to signed(
                sheetA,
                obj("t" to "recover-start".j, "v" to 1.j, "ticket" to ticket.j,
                    "recover" to hashOf(rec).j),
            ),
        )
    }
}
