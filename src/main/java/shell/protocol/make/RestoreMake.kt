package shell.protocol.make

import shell.protocol.check.Proto
import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.json.B64u
import shell.protocol.json.JNull
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str

/**
 * The phone side of restore: builds the phone-signed restore messages
 * (fetch, handoff, announce, cancel, seen).
 */
object RestoreMake {
    /** Placeholder for when there is no announce: sixty-four zeros. */
    val NO_ANNOUNCE = "0".repeat(64)

    /**
     * The fetch: which one-time to pull, for which release (`sha256`,
     * `version` and `url` are copied from [release] and must be present).
     */
    fun fetch(
        key: OwnerKey, oneTime: String, release: Json, drill: Boolean,
    ): Json = phoneSigned(key, obj(
        "t" to "restore-fetch".j, "v" to 1.j,
        "oneTime" to oneTime.j,
        "sha256" to release["sha256"]!!, "version" to release["version"]!!, "url" to release["url"]!!,
        "phone" to B64u.encode(key.signer.public).j,
        "drill" to drill.j,
    ))

    /**
     * The AAD the handoff's Seal binds: the round's generation and head, the
     * fetch's one-time, the sequence number and the drill flag.
     */
    fun handoffAad(gen: Long, head: String, oneTime: String, seq: Long, drill: Boolean): Json = obj(
        "t" to "restore-aad".j, "v" to 1.j,
        "gen" to gen.j, "head" to head.j, "oneTime" to oneTime.j,
        "seq" to seq.j, "drill" to drill.j,
    )

    /**
     * The phone ships the content key SEALED under [agree] - never plaintext.
     * [recovery] is passed along as is, or null when there is none.
     */
    fun handoff(
        key: OwnerKey, agree: ByteArray,
        contentKey: ByteArray, gen: Long, head: String, oneTime: String, seq: Long, drill: Boolean,
        ephemeral: Agreement,
        recovery: Json?,
    ): Json {
        // The AAD ties the sealed content key to this generation, head, one-time, sequence number
        // and drill flag, so opening it needs that exact AAD rebuilt.
        val envelope = Seal.seal(
            agree, "restore",
            handoffAad(gen, head, oneTime, seq, drill),
            contentKey, ephemeral,
        )
        // The envelope sits inside the signed body, so the phone signature covers the sealed key.
        // A missing recovery becomes an explicit JNull, so the "recovery" key is always present.
        return phoneSigned(key, obj(
            "t" to "restore-handoff".j, "v" to 1.j,
            "envelope" to envelope,
            "recovery" to (recovery ?: JNull),
        ))
    }

    /**
     * The restore announce: the phone signs `{commitment, release, copy}`,
     * valid until ten minutes after [at].
     */
    fun announce(
        key: OwnerKey, commitment: String, release: String, copy: Json,
        drill: Boolean, at: Long,
    ): Json = phoneSigned(key, obj(
        "t" to "restore-announce".j, "v" to 1.j,
        "device" to key.device.j,
        "commitment" to commitment.j, "release" to release.j, "copy" to copy,
        "drill" to drill.j, "at" to at.j, "until" to (at + Proto.HANDOFF_WAIT_MS).j,
    ))

    /**
     * The cancel's body: it names the announce (by hash) and its commitment,
     * the device, and a timestamp.
     */
    fun cancelBody(device: String, announce: Json, at: Long): Json {
        // The announce is named by its hash over the whole announce as passed in, so a changed
        // announce gives a different name.
        val restore = hashOf(announce)
        // This throws if the announce has no string "commitment".
        val commitment = announce["commitment"].str!!
        // Arguments go by position: the announce hash fills the "announce" field and the
        // commitment fills the "restore" field.
        return cancelBodyOf(device, restore, commitment, at)
    }

    /** A phone-signed cancel together with the tap. */
    fun cancel(key: OwnerKey, announce: Json, at: Long, tap: Json): Json =
        signed(key, cancelBody(key.device, announce, at), tap)

    /** The cancel body from its parts. */
    fun cancelBodyOf(device: String, announce: String, restore: String, at: Long): Json = obj(
        "t" to "restore-cancel".j, "v" to 1.j,
        "announce" to announce.j, "restore" to restore.j,
        "device" to device.j, "at" to at.j,
    )

    /**
     * Only the cancel body is signed. The tap sits beside the signed cancel, outside its
     * signature.
     */
    private fun signed(key: OwnerKey, body: Json, tap: Json): Json = obj(
        "cancel" to phoneSigned(key, body), "tap" to tap,
    )

    /** The round key signs that it saw [announce] (named by its hash). */
    fun seen(key: RoundKey, announce: Json, at: Long): Json = phoneSigned(key, obj(
        "t" to "restore-seen".j, "v" to 1.j,
        "announce" to hashOf(announce).j,
        "device" to key.device.j, "at" to at.j,
    ))
}
