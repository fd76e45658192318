package shell.app.net

import com.wireguard.config.Config

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.cert.X509Certificate
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import shell.app.BuildConfig
import shell.app.papers.Papers
import shell.app.setup.SetupKeys
import shell.protocol.check.CheckError
import shell.protocol.check.NetworkPlan
import shell.protocol.check.Setup
import shell.protocol.check.isHostname
import shell.protocol.check.exactKeys
import shell.protocol.crypto.Seal
import shell.protocol.device.Approve
import shell.protocol.device.DeviceState
import shell.protocol.device.FileStateStore
import shell.protocol.device.LastAnswer
import shell.protocol.device.Refused
import shell.protocol.json.B64u
import shell.protocol.json.JStr
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.digestOf
import shell.protocol.json.parseCanonical
import shell.protocol.json.get
import shell.protocol.json.j
import shell.protocol.json.str
import shell.protocol.json.long
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.make.OwnerKey
import shell.protocol.make.RoundKey
import shell.protocol.make.SetupMake
import shell.protocol.make.Tap
import shell.protocol.wire.Connection
import shell.protocol.wire.Reply

/**
 * Phone side of the first setup: asks for an offer, prepares and sends the
 * claim, and keeps its progress in files so an interrupted setup can resume.
 */
class FirstSetup(
    private val links: Links,
    private val keys: SetupKeys,
    private val files: File,
    private val now: () -> Long,
    private val pause: (Long) -> Unit,
) {
    interface Links {
        val app: String

        @Throws(IOException::class)
        fun contact(): Connection

        fun slot(config: Config)

        fun front(authority: X509Certificate, host: String, at: InetSocketAddress): Connection

        fun authority(host: String, at: InetSocketAddress): X509Certificate

        fun wireGuard(): ByteArray

        fun normal()
    }

    class Asked(val code: String, val ip: String, val ask: Json, val offered: Offered?)

    class Offered(
        val code: String,
        val ip: String,
        val ask: Json,
        val offer: Json,
        val first: Setup.First,
    )

    class InFlight : Refused("claim-in-flight")

    private fun firstContact(code: String, ip: String) {
        links.slot(FirstContact.config(code, ip, links.app))
    }

    /**
     * Asks for the setup offer under [code]. A different code or ask than the
     * one already kept is refused, and an offer that changed since the last
     * fetch is refused.
     */
    @Throws(IOException::class, Refused::class)
    fun ask(code: String, ip: String, ask: Json): Offered {
        // The kept code and ask are compared byte for byte in canonical form.
        val done = asked(files)
        if (done != null && (done.code != code ||
                !canonicalBytes(done.ask).contentEquals(canonicalBytes(ask)))
        ) throw Refused("ask-kept")
        // An offer already held is kept with the rewritten ask, so a later fetch can be compared
        // against it.
        val held = done?.offered
        // The ask is kept before contacting, carrying any offer already held.
        FileStateStore(File(files, ASKED_FILE))
            .write(canonicalBytes((if (held == null) obj(
                "code" to code.j,
                "ip" to ip.j,
                "ask" to ask,
            ) else obj(*record(Offered(code, ip, ask, held.offer, held.first))))))
        firstContact(code, ip)

        val answer = links.contact().use {
            it.call("setup.ask", obj("ask" to ask))
        }
        return when (answer) {
            is Reply.Ok -> {
                val result = answer.result
                // Any key besides offer and first refuses the answer.
                if (!exactKeys(result, "offer", "first")) throw Refused("answer")
                // The ask must carry body.phone; a missing one throws.
                val offer = Setup.offer(result["offer"], code.j,
                    B64u.decode(ask["body"]["phone"].str!!))
                val fresh = Offered(code, ip, ask, offer,
                    Setup.first(result["first"], offer, PERSON))

                // A held offer that now reads differently is refused, and the kept file is not
                // rewritten.
                if (held != null && !sameOffer(held, fresh)) throw Refused("offer-changed")

                FileStateStore(File(files, ASKED_FILE)).write(
                    canonicalBytes(obj(*record(fresh))))
                fresh
            }
            is Reply.Failed -> throw Refused(answer.message)
        }
    }

    /** Asks again for an offer already held. */
    @Throws(IOException::class, Refused::class)
    fun refresh(): Offered = asked(files)?.takeIf { it.offered != null }
        ?.let { ask(it.code, it.ip, it.ask) }
        ?: throw Refused("not-asked")

    /**
     * The claim and first-approval messages, with the taps each one still
     * needs: one per claim credential, then one for the first approval.
     */
    class Prepared(val claim: SetupMake.Prepared, val first: SetupMake.First) {
        // Each claim credential gets its own tap allowing only that credential, and the first
        // approval allows only its first credential; two claim credentials give three taps.
        val taps: List<Asked> = claim.creds.map { Asked(claim.digest, listOf(it)) } +
            Asked(first.digest, first.creds.take(1))

        class Asked(val digest: ByteArray, val allow: List<ByteArray>)
    }

    /** Prepares the claim and its first approval; [pin] is wiped afterwards. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        Refused::class,
    )
    fun prepare(
        o: Offered,
        phone: Json,
        owner: OwnerKey,
        pin: CharArray,
    ): Prepared {
        // Each char is cut to its low byte, and both copies are wiped in the finally block even
        // when the pin or hardware check refuses.
        val bytes = ByteArray(pin.size) { pin[it].code.toByte() }
        try {
            if (!Approve.pinOk(pin)) throw Refused("pin")
            val hw = keys.hw()
            // At least two hardware items are required.
            if (hw.items.size < 2) throw Refused("hw")
            val sealed = keys.sealPapers()

            val claim = SetupMake.prepare(owner, o.offer, SetupMake.Claimed(
                PERSON,
                phone,
                hw,
                sealed.sheetA,
                sealed.sheetB,
                sealed.recovery,
                sealed.recoveryPeer,
            ), bytes, now(), Seal.fresh())

            val first = SetupMake.prepareFirst(
                owner, o.offer, o.first.request, o.first.challenge,
                claim, bytes, Seal.fresh(),
            )
            return Prepared(claim, first)
        } finally {
            bytes.fill(0)
            pin.fill('\u0000')
        }
    }

    /** The network from the offer alone, used until the answer names the real one. */
    private fun provisional(offer: Offered): Network.Planned {
        // The peer is reached at the offer's ip on port 51877.
        val peer = Tunnel.Peer(
            B64u.decode(offer.offer["wg"].str!!),
            "${offer.ip}:51877",
            "100.77.0.5/32")
        val tunnel = Tunnel.Plan("100.77.128.2/32", peer, null)
        // getByAddress builds the address from the literal without a name lookup.
        return Network.Planned(tunnel, SAFE,
            InetAddress.getByAddress(SAFE, NetworkPlan.ipv4(SAFE)!!), FRONT_PORT)
    }

    private fun keepSent(
        offer: Offered,
        claim: Json,
        message: Json,
        again: Int,
    ) {
        FileStateStore(File(files, SENT_FILE)).write(canonicalBytes(obj(
            *record(offer),
            "claim" to claim,
            "message" to message,
            "again" to again.j,
        )))
    }

    /** Keeps the claim message, then delivers it. */
    @Throws(Refused::class)
    fun send(
        o: Offered,
        p: Prepared,
        taps: List<Json>,
        round: RoundKey,
    ): Setup.Answered {
        // One tap per entry in p.taps, in the same order.
        require(taps.size == p.taps.size) {
            "every tap the claim message carries"
        }
        // A kept message, or a half-written one under its ".new" name, means a claim may already
        // be out; it must go through resume or sendAgain, never a second fresh claim.
        if (File(files, SENT_FILE).exists() || File(files, "$SENT_FILE.new").exists()) {
            throw Refused(CLAIM_KEPT)
        }

        // After the size check, the first claim.creds.size taps sign the claim and the last one
        // signs the first approval.
        val claim = SetupMake.sent(
            p.claim,
            taps.take(p.claim.creds.size),
            p.first,
            taps.last(),
        )
        // The message is kept before it is delivered, so an interrupted delivery can be resumed
        // with exactly the same bytes.
        keepSent(o, p.claim.claim, claim, again = 0)
        return deliver(o, p.claim.claim, claim, round)
    }

    /** Thrown when there is no kept message to hand over. */
    class NotSent : Refused("not-sent")

    /** A fresh first approval for a kept message. */
    class Again(val first: SetupMake.First) {
        val tap = Prepared.Asked(first.digest, first.creds.take(1))
    }

    /**
     * Prepares a fresh first approval for the kept message, at most
     * [AGAIN_MAX] times; [pin] is wiped afterwards.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        Refused::class,
    )
    fun again(o: Offered, owner: OwnerKey, pin: CharArray): Again {
        val bytes = ByteArray(pin.size) { pin[it].code.toByte() }
        try {
            if (!Approve.pinOk(pin)) throw Refused("pin")
            val kept = read(files, SENT_FILE) ?: throw NotSent()
            // A missing count reads as zero; with AGAIN_MAX at 3, counts 0, 1 and 2 are allowed.
            if ((kept["again"].long ?: 0L) >= AGAIN_MAX) throw Refused("again-spent")
            if (!sameOffer(offeredOf(kept), o)) throw Refused("offer-changed")
            val first = SetupMake.prepareFirst(
                owner, o.offer, o.first.request, o.first.challenge,
                claimOf(kept["message"]!!), bytes, Seal.fresh(),
            )
            return Again(first)
        } finally {
            bytes.fill(0)
            pin.fill('\u0000')
        }
    }

    /** Delivers the kept claim again with the fresh first approval. */
    @Throws(NotSent::class)
    fun sendAgain(
        o: Offered,
        a: Again,
        tap: Json,
        round: RoundKey,
    ): Setup.Answered {
        val kept = read(files, SENT_FILE) ?: throw NotSent()
        val message = kept["message"]!!
        val held = claimOf(message)
        // The kept taps are reused as they are; only the first approval and its tap are replaced.
        val claim = SetupMake.sent(
            held, message["taps"].list!!, a.first, tap,
        )
        // The count is kept before delivery, so an attempt counts toward AGAIN_MAX even if
        // delivery then fails.
        keepSent(o, kept["claim"]!!, claim,
            again = (kept["again"].long ?: 0L).toInt() + 1)
        val entry = kept["claim"]!!
        // As in resume, first contact is slotted again before the claim call.
        return deliver(o, entry, claim, round) { firstContact(o.code, o.ip) }
    }

    /** The claim carried inside a kept message. */
    private fun claimOf(message: Json): SetupMake.Prepared {
        // The digest and the credentials both come from the claim's body.
        val body = message["claim"]["body"]!!
        val claim = message["claim"]!!
        val pin = message["pin"]!!
        return SetupMake.Prepared(claim, pin, digestOf(body), Tap.creds(body))
    }

    /** Delivers the kept message again, reopening first contact before the claim call. */
    @Throws(NotSent::class)
    fun resume(round: RoundKey): Setup.Answered {
        val kept = read(files, SENT_FILE) ?: throw NotSent()
        val offer = offeredOf(kept)
        // open runs before each claim call, so first contact is slotted again on resume.
        return deliver(
            offer,
            kept["claim"]!!,
            kept["message"]!!,
            round,
        ) { firstContact(offer.code, offer.ip) }
    }

    /** Drops the unfinished setup once [proof] shows nothing is left in force. */
    @Throws(Refused::class)
    fun abandon(proof: Proof) {
        // Once the state exists the setup has finished and cannot be dropped.
        if (File(files, "state").exists()) throw Refused("state-held")

        when (proof) {
            Proof.Unsent -> if (File(files, SENT_FILE).exists()) throw Refused("claim-sent")

            // Only a refusal of the claim stage, bound to the kept claim, counts.
            is Proof.ClaimRefused -> {
                // A refusal of the first approval leaves the claim able to go again, so it does
                // not allow dropping.
                if (proof.refusal.stage != Stage.CLAIM) throw Refused("claim-goes-again")
                val refusal = proof.refusal
                // With no kept message the digest is null, and refused then returns false.
                val claim = read(files, SENT_FILE)?.get("claim")?.let { claimDigest(it) }
                if (!refusal.refused(claim)) throw Refused("claim-changed")
            }

            Proof.NewCode -> {}
        }
        // Both files and their ".new" copies are removed.
        clear(files, ASKED_FILE)
        clear(files, SENT_FILE)
    }

    /**
     * Delivers one claim message: the claim goes over the contact channel,
     * the rest over the tunnel to the safe device's front.
     */
    private fun deliver(
        offer: Offered,
        claim: Json,
        message: Json,
        round: RoundKey,
        open: () -> Unit = {},
    ): Setup.Answered {
        val entry = claim["body"]!!
        // Set once an answer names the network; until then the provisional one is used.
        var planned: Network.Planned? = null
        var authority: X509Certificate? = null
        var claimFailure: Reply.Failed? = null
        // Every front call puts the tunnel in place first, on the provisional network until an
        // answer names the real one; the authority is fetched once and reused for the rest of this
        // delivery.
        val outer = { r: String, b: Json ->
            val route = planned ?: provisional(offer)
            links.slot(Tunnel.config(links.wireGuard(), route.tunnel, links.app))
            val trust = authority ?: links.authority(
                route.safeHost, route.safeAt).also { authority = it }
            links.front(trust, route.safeHost, route.safeAt)
                .use { it.call(r, b) }
        }

        val done = try {
            LastAnswer(round, now, pause).run(claim, {
                open()
                val reply = links.contact().use { it.call("setup.claim", message) }
                // A failure that names a stage is remembered and handed back as the reply; one
                // that names none stops the delivery as a refusal.
                if (reply is Reply.Failed) {
                    claimFailure = reply
                    if (stageOf(reply) == null) throw Refused(reply.message)
                }
                reply
            }, outer, { ack: Json ->
                val answered = Setup.answer(ack, offer.offer, entry)
                planned = Network.parse(answered.network)
                answered
            }) { delivered -> pin(offer, delivered, authority, message, now()) }
        } catch (e: CheckError) {
            throw e
        } catch (e: Exception) {
            val rejected = claimFailure
            val stage = rejected?.let { stageOf(it) }
            throw if (rejected != null && stage != null) {
                NotInForce(rejected.message, stage, claimDigest(claim))
            } else {
                Unknown(rejected?.message ?: if (e is Refused) e.why else e.javaClass.simpleName, e)
            }
        }
        // A failure to keep the authority here is ignored.
        try {
            authority?.let { Network.writeWhole(File(files, "authority.der"), it.encoded) }
        } catch (e: Exception) {
        }
        // The sent file stays until the answer is acknowledged, so acknowledgeOwed can finish the
        // acknowledgement later.
        if (done.acked) clearSent(files)
        // A failure to switch back is ignored; the answer is still returned.
        try {
            links.normal()
        } catch (e: Exception) {
        }
        return done.taken as Setup.Answered
    }

    /** The stage a failed "check" reply names, if any. */
    private fun stageOf(r: Reply.Failed): Stage? = Stage.entries.firstOrNull {
        // Only replies with code "check" whose stage matches a known wire name have a stage.
        r.code == "check" && it.wire == r.stage
    }

    private fun pin(
        offer: Offered,
        delivered: Setup.Answered,
        authority: X509Certificate?,
        message: Json,
        taken: Long,
    ) {
        // The network is written before the state, which is what acknowledgeOwed and fill look
        // for.
        Network.writeWhole(File(files, "network.json"), canonicalBytes(delivered.network))
        authority?.let { Network.writeWhole(File(files, "authority.der"), it.encoded) }

        // Every tap the message carried is counted into the new state.
        val taps = message["taps"].list.orEmpty() +
            listOfNotNull(message["first"]["tap"])
        var second = DeviceState.first(B64u.encode(delivered.pinned.identity),
            delivered.pinned.root, offer.offer["phone"].str!!, listOf(delivered.pinned.anchors), taken,
            emptyMap())
        for (tap in taps) second = second.counted(tap)
        FileStateStore(File(files, "state")).write(offer.first.kept(second,
            offer.offer).bytes())

        // Only the ask is cleared here; the sent file waits for the acknowledgement.
        clear(files, ASKED_FILE)
    }

    companion object {
        const val SAFE = "100.77.0.5"

        const val FIRST_DEVICE = "100.77.128.2"

        const val FRONT_PORT = 8443
        const val PERSON = "owner"

        const val ASKED_FILE = "setup-asked"
        const val SENT_FILE = "setup-sent"
        const val CLAIM_KEPT = "claim-kept"

        /** How many times a kept message may be delivered again. */
        const val AGAIN_MAX = 3

        val LEFTOVERS = listOf("wireguard.key", "network.json", "authority.der")

        val SHEET_A_LOOKUP: String? = lookupOf(BuildConfig.SHEET_A_LOOKUP)

        fun clearLeftovers(files: File) =
            LEFTOVERS.forEach {
                // File.delete does not throw, so a file that stayed is caught by the exists check
                // below.
                clear(files, it)
                if (File(files, it).exists() || File(files, "$it.new").exists()) {
                    throw IOException("leftover-kept: $it")
                }
            }

        fun clearSent(files: File) = clear(files, SENT_FILE)

        /** The digest of the claim's body. */
        fun claimDigest(claim: Json): ByteArray? =
            claim["body"]?.let { body -> digestOf(body) }

        /**
         * Both the file and its ".new" copy are deleted; a missing file is not an error.
         */
        private fun clear(files: File, leaf: String) = listOf(File(files, leaf),
            File(files, "$leaf.new")).forEach { it.delete() }

        /**
         * Acknowledges a kept claim once the state exists. Returns true when
         * nothing is owed or the acknowledgement was met.
         */
        fun acknowledgeOwed(
            files: File,
            round: () -> RoundKey,
            now: () -> Long,
            call: (String, Json) -> Reply,
        ): Boolean {
            // Without the state nothing is owed yet.
            if (!File(files, "state").isFile) return true
            val sent = File(files, SENT_FILE).takeIf(File::isFile) ?: return true
            var met = false
            // Any failure counts as unmet and the sent file stays.
            try {
                // The pause does nothing, so no waiting happens here.
                val answer = LastAnswer(round(), now) {}
                val entry = parseCanonical(sent.readBytes())["claim"]!!
                met = answer.acknowledge(entry, call)
            } catch (e: Exception) {
            }
            if (met) clearSent(files)
            return met
        }

        /**
         * Wraps [open] so any owed acknowledgement goes first; a connection
         * whose call failed is closed and opened again.
         */
        fun owedFirst(
            files: File,
            round: () -> RoundKey,
            now: () -> Long,
            open: () -> Connection,
        ): () -> Connection = {
            val front = open()
            var dropped = false
            acknowledgeOwed(files, round, now) { route, body ->
                try {
                    // A failed call marks the connection dropped and the failure still reaches
                    // acknowledgeOwed.
                    front.call(route, body)
                } catch (e: Exception) {
                    dropped = true
                    throw e
                }
            }
            if (dropped) {
                front.close()
                open()
            } else {
                front
            }
        }

        /**
         * Writes the ask without an offer, replacing any offer held.
         */
        fun keepAsk(files: File, code: String, ip: String, ask: Json) {
            FileStateStore(File(files, ASKED_FILE)).write(canonicalBytes(obj(
                "code" to code.j,
                "ip" to ip.j,
                "ask" to ask,
            )))
        }

        fun asked(files: File): Asked? {
            val asked = read(files, ASKED_FILE) ?: return null
            return Asked(
                code = asked["code"].str!!,
                ip = asked["ip"].str!!,
                ask = asked["ask"]!!,
                offered = if (asked["offer"] != null) offeredOf(asked) else null,
            )
        }

        /** How many times the kept message was delivered again; zero when none is kept. */
        fun agains(files: File): Int {
            val kept = read(files, SENT_FILE) ?: return 0
            return kept["again"].long?.toInt() ?: 0
        }

        private fun read(files: File, name: String): Json? =
            File(files, name).takeIf(File::isFile)?.let { parseCanonical(it.readBytes()) }

        /**
         * Every key read with !! must be present; a missing one throws.
         */
        private fun offeredOf(k: Json): Offered {
            val first = k["first"]
            val code = k["code"].str!!
            val ip = k["ip"].str!!
            val ask = k["ask"]!!
            val offer = k["offer"]!!
            val list = first["list"]!!
            val registry = first["registry"]!!
            val request = first["request"]!!
            val challenge = first["challenge"]!!
            return Offered(code, ip, ask, offer, Setup.First(list, registry, request, challenge))
        }

        private fun record(o: Offered): Array<Pair<String, Json>> = arrayOf(
            "code" to o.code.j,
            "ip" to o.ip.j,
            "ask" to o.ask,
            "offer" to o.offer,
            "first" to obj(
                "list" to o.first.list,
                "registry" to o.first.registry,
                "request" to o.first.request,
                "challenge" to o.first.challenge,
            ),
        )

        /** Two fetches of the same offer carry the same bundles. */
        private fun sameOffer(a: Offered, b: Offered): Boolean = listOf(
            a.offer to b.offer, a.first.list to b.first.list,
            a.first.registry to b.first.registry,
            a.first.request to b.first.request,
        ).all { (x, y) -> canonicalBytes(x).contentEquals(canonicalBytes(y)) }

        /** An empty configured name means no lookup. */
        fun lookupOf(config: String): String? =
            config.takeUnless { it.isEmpty() }

        fun lookupFits(lookup: String): Boolean =
            isHostname(JStr(lookup))

        /** What the papers are filled with, once the state and network are kept. */
        fun fill(files: File, lookup: String? = SHEET_A_LOOKUP): Papers.Fill? {
            val state = File(files, "state").takeIf(File::isFile)
                ?.let { DeviceState.fromBytes(it.readBytes()) } ?: return null
            val plan = File(files, "network.json").takeIf(File::isFile)
                ?.let { NetworkPlan.read(parseCanonical(it.readBytes())) } ?: return null
            // A missing lookup also yields null.
            return Papers.Fill(state.root, state.identity,
                plan.safe.endpoint, B64u.encode(plan.safe.wg),
                lookup ?: return null)
        }
    }

    /** A refusal bound to the stage that named it and to the claim's digest. */
    class NotInForce(why: String, val stage: Stage, private val claim: ByteArray? = null) : Refused(why) {
        /**
         * False when either digest is absent.
         */
        fun refused(digest: ByteArray?) =
            claim != null && digest != null && claim.contentEquals(digest)
    }

    /** A delivery failure that no stage accounts for. */
    class Unknown(val why: String, cause: Throwable) : Exception(why, cause)

    /** What allows [abandon]. */
    sealed interface Proof {
        class ClaimRefused(val refusal: NotInForce) : Proof

        data object Unsent : Proof

        data object NewCode : Proof
    }

    enum class Stage(val wire: String) {
        CLAIM("claim"),
        FIRST_APPROVAL("approval"),
    }
}
