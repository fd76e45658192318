package shell.protocol.make

import shell.protocol.crypto.Agreement
import shell.protocol.crypto.Seal
import shell.protocol.json.B64u
import shell.protocol.json.JArr
import shell.protocol.json.Json
import shell.protocol.json.digestOf
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.protocol.json.str

/** Runs setup: builds the bodies that prove one setup in order. */
object SetupMake {

    /** The phone-signed request to be set up: a one-time name, the phone's public
     * key, and the person. */
    fun ask(key: OwnerKey, oneTime: String, person: String): Json = phoneSigned(
        key,
        obj(
            "t" to "setup-ask".j, "v" to 1.j,
            "oneTime" to oneTime.j,
            "phone" to B64u.encode(key.signer.public).j,
            "person" to person.j,
        ),
    )

    /** The AAD the PIN is sealed under during setup: bound to the offer's hash,
     * the person, and this device. */
    fun pinAad(offer: String, person: String, device: String): Json = obj(
        "t" to "setup-pin-aad".j, "v" to 1.j,
        "offer" to offer.j, "person" to person.j, "device" to device.j,
    )

    /** What a setup claim says of a person: who, the phone key, the hardware keys,
     * the two sheets, and the recovery values. */
    class Claimed(
        val person: String, val phone: Json, val hw: Json,
        val sheetA: String, val sheetB: String, val recovery: String, val recoveryPeer: String,
    )

    /** A claim built but not yet sent: the signed claim, the PIN sealed with it, the
     * digest of the claim body, and the credentials to tap for its signatures. */
    class Prepared(val claim: Json, val pin: Json, val digest: ByteArray, val creds: List<ByteArray>)

    /** Builds a claim until it is ready to be tapped: seals the PIN and puts the
     * hash of the sealed PIN in the claim body. */
    fun prepare(
        key: OwnerKey,
        offer: Json,
        c: Claimed,
        pin: ByteArray,
        at: Long,
        ephemeral: Agreement,
    ): Prepared {
        // The same offer hash goes into the PIN's AAD and the claim body, so both name one offer.
        val offerHash = hashOf(offer)
        // Sealed before the body is built because the body carries its hash; the sealed PIN must
        // be sent exactly as made here or the signed hash no longer matches.
        val pinSealed = Seal.seal(
            B64u.decode(offer["keys"]["pin"].str!!), "setup-pin",
            pinAad(offerHash, c.person, key.device), pin, ephemeral,
        )

        // The phone signature and the taps both cover this body; "oneTime" is copied from the
        // offer and `!!` throws if it is absent.
        val body = obj(
            "t" to "setup-claim".j, "v" to 1.j,
            "offer" to offerHash.j,
            "oneTime" to offer["oneTime"]!!,
            "person" to c.person.j,
            "phone" to c.phone,
            "hw" to c.hw,
            "sheetA" to c.sheetA.j,
            "sheetB" to c.sheetB.j,
            "recovery" to c.recovery.j,
            "recoveryPeer" to c.recoveryPeer.j,
            "pin" to hashOf(pinSealed).j,
            "at" to at.j,
        )

        // The digest is of the bare body, not the signed envelope; creds follow the order of `hw`.
        return Prepared(phoneSigned(key, body), pinSealed, digestOf(body), Tap.creds(body))
    }

    /** An approval built but not yet sent: the signed approval, its PIN sealed for
     * the device to open, the digest of the approval body, and the credentials a tap
     * would ask with. */
    class First(val approval: Json, val pin: Json, val digest: ByteArray, val creds: List<ByteArray>)

    /** The first approval, signed by the phone: the PIN is sealed for the request's
     * body and bound to the device and its challenge. */
    fun prepareFirst(
        key: OwnerKey,
        offer: Json,
        request: Json,
        challenge: Json,
        claim: Prepared,
        pin: ByteArray,
        ephemeral: Agreement,
    ): First {
        val body = request["body"]!!
        /**
         * Uses label "pin" and the approval AAD, bound to the request body's hash, the challenge's
         * otn and this device, rather than the setup label and AAD.
         */
        val pinSealed = Seal.seal(
            B64u.decode(offer["keys"]["pin"].str!!), "pin",
            Approval.pinAad(hashOf(body), challenge["otn"].str!!, key.device), pin, ephemeral,
        )
        val granted = Approval.body(
            body, challenge, key.device, "approve", pinSealed, null, null,
        )
        val signed = phoneSigned(key, granted)
        /**
         * The first approval reuses the claim's credentials, so any listed hardware key may answer
         * its tap.
         */
        return First(signed, pinSealed, digestOf(granted), claim.creds)
    }

    /** The batch that finishes setup: the claim, its sealed PIN, one tap per listed
     * hardware key, and the first approval with its tap. */
    fun sent(p: Prepared, taps: List<Json>, first: First, firstTap: Json): Json {
        // Taps pair with credentials by position.
        require(taps.size == p.creds.size) { "one tap per listed hardware key" }
        return obj(
            "claim" to p.claim,
            "pin" to p.pin,
            "taps" to JArr(taps),
            "first" to obj("approval" to first.approval, "pin" to first.pin, "tap" to firstTap),
        )
    }

    /** Runs all of setup: prepares the claim and the first approval, taps each listed
     * hardware key for the claim, then taps for the first approval.
     * [ephemeral] hands out a fresh agreement per seal, by its `kind`. */
    fun claim(
        key: OwnerKey,
        offer: Json,
        first: Json,
        c: Claimed,
        pin: String,
        at: Long,
        ephemeral: (kind: String) -> Agreement,
        tappers: List<Tapper>,
        firstTapper: Tapper,
    ): Json {
        // Encoded as UTF-8, the Kotlin default.
        val pinBytes = pin.toByteArray()

        val p = prepare(key, offer, c, pinBytes, at, ephemeral("setup-pin"))
        // Each seal gets its own agreement, asked for by the seal's label.
        val f = prepareFirst(key, offer, first["request"]!!, first["challenge"]!!, p, pinBytes, ephemeral("pin"))
        // Checked before any key is tapped, so a count mismatch taps nothing.
        require(tappers.size == p.creds.size) { "one tap per listed hardware key" }
        // Tappers must be in `hw` order: each is asked for its own credential alone, over the
        // claim digest.
        val taps = p.creds.zip(tappers).map { (cred, tapper) -> Tap.over(p.digest, listOf(cred), tapper) }
        return sent(p, taps, f, Tap.over(f.digest, f.creds, firstTapper))
    }
}
