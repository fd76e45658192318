package shell.protocol.device

import shell.protocol.check.CheckError
import shell.protocol.check.Fetch
import shell.protocol.check.Proof
import shell.protocol.check.Proto
import shell.protocol.check.Restore
import shell.protocol.check.exactKeys
import shell.protocol.check.n
import shell.protocol.check.sameJson
import shell.protocol.crypto.Agreement
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.canonicalBytes
import shell.protocol.json.digestOf
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.members
import shell.protocol.json.obj
import shell.protocol.json.str
import shell.protocol.make.OwnerKey
import shell.protocol.make.RestoreMake
import shell.protocol.make.RoundKey
import shell.protocol.make.Tap
import shell.protocol.make.Tapper
import shell.protocol.make.phoneSigned

/**
 * Restore announces, cancels and the paper wait as one device sees them: judging relayed
 * mail, parking mail that cannot be judged yet, and building the owner's cancels.
 */
object Restores {
    const val OWNER_DEVICES = 8
    const val PAPER_WAIT_MAIL = "restore-paper-wait"
    const val PARKED_FULL = "parked-full"
    /**
     * 69 is PARKED_PER_RESTORE × RESTORES_PARKED, that is 23 × 3.
     */
    const val PARKED_MAX = 69
    /**
     * 282624 is PARKED_MAX × PARKED_MESSAGE_BYTES, that is 69 × 4096.
     */
    const val PARKED_MAX_BYTES = 282624L
    const val PARKED_MESSAGE_BYTES = 4096
    const val PARKED_PER_RESTORE = 23
    const val RESTORES_PARKED = 3

    private fun devices(state: DeviceState): List<Json> =
        state.devices["devices"].list ?: emptyList()

    /** The record kept for an announce this device has accepted. */
    fun heldOf(a: Json): Json = obj(
        "announce" to hashOf(a).j,
        "body" to a,
        "commitment" to a["commitment"]!!,
        "copy" to a["copy"]!!,
        "drill" to a["drill"]!!,
        "until" to a["until"]!!,
        "cancelled" to false.j,
    )

    /** Judges one relayed message. `agree` opens a sealed diagnostic. */
    fun relayed(
        state: DeviceState, own: Own?, body: Json, me: RoundKey, now: Long,
        agree: Agreement? = null,
    ): Relayed = try {
        judged(state, own, body, me, now, agree)
    } catch (e: CheckError) {
        if (!awaitsList(state, body, e, now)) throw e
        Relayed(parkedOf(state, body, now), own, emptyList())
    }

    private fun judged(
        state: DeviceState, own: Own?, body: Json, me: RoundKey, now: Long, agree: Agreement?,
    ): Relayed {
        val cancel = body["cancel"]
        val number = cancel["body"]["announce"].str

        // The paper-wait alarm.
        if (body["t"].str == PAPER_WAIT_MAIL) {
            if (!exactKeys(body, "t", "v", "restore", "until", "diagnostic") || body["v"] != 1.j) {
                throw Refused("paper-wait-shape")
            }
            // Without a key to open it, the alarm is only kept when addressed to this device.
            if (agree == null && !addressed(state, body)) throw Refused("paper-wait-device")
            // With a key, the alarm is opened without the address check above.
            return if (agree == null) {
                Relayed(parkedOf(state, body, now), own, emptyList())
            } else {
                Relayed(opened(state, body["diagnostic"], agree), own, emptyList())
            }
        }
        if (cancel == null && body["tap"] == null) {
            if (body["body"]["t"].str == "restore-announce") {
                val acknowledged = announced(state, body, me, now)
                return Relayed(acknowledged.state, own, acknowledged.outbound)
            }
            // A seen is only taken for this device's own announce. Without one, the mail is
            // refused.
            val witnessed = own?.takeIf { body["body"]["t"].str == "restore-seen" } ?: throw Refused("not-announced")
            return Relayed(state, witnessed.seen(body, devices(state)), emptyList())
        }
        // A cancel for an announce not held here may still match a parked announcement.
        val parked = number?.takeIf { number !in state.announced.map { it["announce"].str } }?.let { parkedAnnouncement(state, it) }
        // The device's own announce is matched before parked ones.
        if (own != null && number == hashOf(own.announce)) {
            val (next, grown) = own.cancel(body, state)
            return Relayed(grown, next, emptyList())
        }
        if (parked != null) {
            // The return value is discarded, so this call matters only for whether it completes.
            // The cancel is then parked, not applied, because its announce is not held yet.
            Restore.cancel(body, devices(state), parked, state.newestAnchors, state.counters)
            return Relayed(parkedOf(state, body, now), own, emptyList())
        }
        return Relayed(cancelled(state, body), own, emptyList())
    }

    /** Signature checks that fail while the signer is not yet on this device's list. */
    private val SIGNER_CHECKS = setOf("announce-signature", "cancel-signature", "seen-signature")

    /** Whether mail failed only because its recent signer is not yet a known device. */
    private fun awaitsList(state: DeviceState, body: Json, error: CheckError, now: Long): Boolean {
        if (error.check !in SIGNER_CHECKS) return false
        val signed = signedOf(body)
        val device = signed["device"].str ?: return false
        val at = signed["at"].n ?: return false
        // Parks only if the signer is unknown, the mail is dated no more than 60000 ms (one
        // minute) ahead, and it is under 259200000 ms (3 × 24 × 3600 × 1000, three days) old.
        return device !in devices(state).map { it["device"].str } && at <= now + Proto.SKEW_MS && now - at < 259200000L
    }

    /**
     * A cancel is signed inside its cancel field. Other mail is signed in its own body.
     */
    private fun signedOf(m: Json): Json? = (m["cancel"] ?: m)["body"]

    /** The restore a mail belongs to: the commitment it names, or for a seen the announce's hash. */
    private fun restoreOf(m: Json): String? =
        (signedOf(m) ?: m).let { it["restore"].str ?: it["commitment"].str ?: it["announce"].str }

    private fun parkedAnnouncement(state: DeviceState, number: String): Json? =
        state.parked.firstNotNullOfOrNull { it["body"]?.takeIf { b -> b["t"].str == "restore-announce" && hashOf(b) == number } }

    private fun addressed(state: DeviceState, m: Json): Boolean =
        sameJson(m["diagnostic"]["aad"], Fetch.diagnosticAad(state.device))

    /** Parked mail that may not be dropped to make room: addressed alarms and mail from known devices. */
    private fun kept(state: DeviceState, m: Json): Boolean =
        if (m["t"].str == PAPER_WAIT_MAIL) addressed(state, m)
        else signedOf(m)["device"].str?.let { id -> devices(state).any { it["device"].str == id } } == true

    /** Parked mail lapses when it is not kept and is undated or three days old. */
    private fun lapsed(state: DeviceState, m: Json, now: Long): Boolean {
        if (kept(state, m)) return false
        val at = signedOf(m)["at"].n
        // Kept mail never lapses. Other mail without a date lapses at once.
        return at == null || now - at >= 259200000L
    }

    /** Accepts another device's announce once, answering it with a seen record unless this device is lost. */
    fun announced(state: DeviceState, w: Json?, me: RoundKey, now: Long): Relayed {
        val announce = Restore.announce(w, devices(state), now)
        val hash = hashOf(announce)
        // Own announces and repeats are ignored, so a seen is sent at most once per announce hash.
        if (announce["device"].str != state.device && state.announced.none { it["announce"].str == hash }) {
            // A lost device still records the announce but sends no seen.
            val outbound: List<Mail> = if (Waits.lostHere(state)) {
                emptyList()
            } else {
                listOf(Mail(announce["device"].str!!, RestoreMake.seen(me, announce, now)))
            }
            return Relayed(state.copy(announced = state.announced + heldOf(announce)), null, outbound)
        }
        return Relayed(state, null, emptyList())
    }

    /** Parks mail, dropping lapsed entries and then the oldest droppable ones until it fits. */
    private fun parkedOf(state: DeviceState, body: Json, now: Long): DeviceState {
        // Parking the same mail twice leaves the state unchanged, and lapsed entries are not
        // pruned in that case.
        if (body in state.parked) return state
        val sized = state.parked
            .filter { !lapsed(state, it, now) }
            .map { it to canonicalBytes(it).size.toLong() }
            .toMutableList()
        val size = canonicalBytes(body).size.toLong()
        // Mail over PARKED_MESSAGE_BYTES, or past PARKED_PER_RESTORE of its restore, is not parked.
        val restore = restoreOf(body)
        if (size > PARKED_MESSAGE_BYTES || sized.count { restoreOf(it.first) == restore } >= PARKED_PER_RESTORE) {
            throw Refused(PARKED_FULL)
        }
        var total = sized.sumOf { it.second }
        // Uses >= because the new body is appended afterwards, so at most PARKED_MAX entries
        // remain. Kept entries are never dropped, so a list holding only kept mail refuses with
        // PARKED_FULL.
        while (sized.size >= PARKED_MAX || total + size > PARKED_MAX_BYTES) {
            val index = sized.indexOfFirst { !kept(state, it.first) }
            if (index < 0) throw Refused(PARKED_FULL)
            total -= sized.removeAt(index).second
        }
        // Appending keeps arrival order, so indexOfFirst above drops the oldest droppable entry.
        return state.copy(parked = sized.map { it.first } + body)
    }

    /** Opens a sealed diagnostic and raises its alarm, once per sequence number. */
    internal fun opened(state: DeviceState, envelope: Json?, agree: Agreement): DeviceState {
        val diagnostic = Fetch.diagnostic(envelope, agree, state.device, state.newestAnchors)
        // A repeated sequence number changes nothing, so each alarm is raised once.
        if (state.diagnostics.any { it["seq"] == diagnostic["seq"] }) return state
        return state.copy(
            diagnostics = state.diagnostics + diagnostic,
            alarms = state.alarms + Alarm.open(diagnostic),
        )
    }

    /** Judges parked mail again; mail that still fails is dropped, but a lost-device bar is thrown. */
    fun unparked(state: DeviceState, own: Own?, me: RoundKey, now: Long, agree: Agreement?): Relayed {
        val held = state.parked.filter { !lapsed(state, it, now) }
        // The parked list is cleared first. Mail that still awaits its signer, and alarms with no
        // key, are parked again through relayed; anything else that fails is lost.
        var result = Relayed(state.copy(parked = emptyList()), own, emptyList())
        for (m in held) {
            try {
                val next = relayed(result.state, result.own, m, me, now, agree)
                result = Relayed(next.state, next.own, result.outbound + next.outbound)
            } catch (barred: LostGuard.Barred) {
                throw barred
            } catch (e: Exception) {
                // still not judgeable: dropped
            }
        }
        return result
    }

    class Relayed(val state: DeviceState, val own: Own?, val outbound: List<Mail>)

    /** Mail addressed to another device. */
    class Mail(val to: String, val body: Json)

    /** This device's own restore announce, the devices that have seen it, and whether it was cancelled. */
    data class Own(val announce: Json, val seen: List<String> = emptyList(), val cancelled: Boolean = false) {
        fun seen(w: Json?, devices: List<Json>): Own {
            val device = Restore.seen(w, devices, announce)["device"].str!!
            // Each device counts once, however often it reports.
            return if (device in seen) this else copy(seen = seen + device)
        }

        fun cancel(input: Json?, state: DeviceState): Pair<Own, DeviceState> {
            Restore.cancel(input, Restores.devices(state), announce, state.newestAnchors, state.counters)
            return this.copy(cancelled = true) to state.counted(input["tap"])
        }

        /**
         * Cancelled outranks time. UNWATCHED arises only after the wait has ended with no seen
         * record.
         */
        fun step(now: Long): Step = when {
            cancelled -> Step.CANCELLED
            now < announce["until"].n!! -> Step.WAITING
            seen.isEmpty() -> Step.UNWATCHED
            else -> Step.READY
        }
    }

    enum class Step { WAITING, CANCELLED, UNWATCHED, READY }

    /**
     * When the paper wait for a restore ends: a pending roster entry's end, else the unseen
     * restore's end, else three days after the latest paper-wait alarm, if the ledger names it.
     */
    fun paperWaitEnd(state: DeviceState, restore: String): Long? {
        (state.devices["pending"].list ?: emptyList()).find { it["ticket"].str == restore }?.let { return it["ends"].n }
        state.unseen?.takeIf { it["restore"].str == restore }?.let { return it["ends"].n }
        if (state.ledger["restore"].str != restore) return null
        val posted = state.diagnostics.filter { it["code"].str == "restore.paper-wait" }.maxByOrNull { it["seq"].n!! }
        // For an alarm at T, the wait ends at T + 259200000, three days later.
        return posted["at"].n?.plus(259200000L)
    }

    /** Announces past their wait, neither cancelled, drills nor on paper, whose paper wait is still running. */
    fun paperWaits(state: DeviceState, now: Long): List<PaperWait> =
        state.announced
            .filter { it["cancelled"] != true.j && it["paper"] != true.j && it["drill"] != true.j && now >= (it["until"].n ?: 0L) }
            .mapNotNull {
                val restore = it["commitment"].str ?: return@mapNotNull null
                val ends = paperWaitEnd(state, restore) ?: return@mapNotNull null
                if (now >= ends) null else PaperWait(restore, ends)
            }

    data class PaperWait(val restore: String, val ends: Long)

    /** Checks a relayed cancel against the announce it names, marks that announce and counts the tap. */
    @Throws(Refused::class)
    fun cancelled(state: DeviceState, input: Json?): DeviceState {
        val entry = state.announced.find { it["announce"].str == input["cancel"]["body"]["announce"].str }
            ?: throw Refused("not-announced")
        Restore.cancel(input, devices(state), entry["body"]!!, state.newestAnchors, state.counters)
        return mark(state, entry).counted(input["tap"])
    }

    /** Builds a tapped cancel for an announce whose wait has not ended. */
    @Throws(Refused::class)
    fun cancel(state: DeviceState, announce: String, me: OwnerKey, now: Long, tapper: Tapper): Json {
        if (Waits.lostHere(state)) throw Refused("lost-here")
        val entry = state.announced.find { it["announce"].str == announce } ?: throw Refused("not-announced")
        // A cancel can only be built while now is before the announce's until.
        if (now >= entry["until"].n!!) throw Refused("wait-over")
        val body = entry["body"]!!
        val cancelBody = RestoreMake.cancelBody(me.device, body, now)
        val tap = Tap.over(digestOf(cancelBody), Tap.creds(state.newestAnchors), tapper)
        // The tap is checked against the same anchors and counters before the cancel is returned.
        Proof.checkTap(tap, digestOf(cancelBody), state.newestAnchors, state.counters)
        return RestoreMake.cancel(me, body, now, tap)
    }

    /** Builds the owner's cancel for a restore not yet seen here. */
    @Throws(Refused::class)
    fun unseenCancel(state: DeviceState, me: OwnerKey, now: Long, tapper: Tapper): Json {
        val unseen = state.unseen ?: throw Refused("not-announced")
        if (now >= unseen["ends"].n!!) throw Refused("wait-over")
        return paperCancel(state, unseen["restore"].str!!, me, now, tapper)
    }

    /** Marks the unseen restore cancelled and counts the tap. */
    fun unseenCancelledHere(state: DeviceState, cancel: Json): DeviceState {
        val unseen = state.unseen ?: throw Refused("not-announced")
        if (cancel["cancel"]["body"]["restore"] != unseen["restore"]) throw Refused("not-announced")
        return state.copy(unseen = JObj(unseen.members!! + ("cancelled" to true.j))).counted(cancel["tap"])
    }

    /** Builds a tapped, phone-signed cancel for a restore named by its restore number. */
    @Throws(Refused::class)
    fun paperCancel(state: DeviceState, restore: String, me: OwnerKey, now: Long, tapper: Tapper): Json {
        if (Waits.lostHere(state)) throw Refused("lost-here")
        // The restore number must be exactly 32 lowercase hex digits.
        if (!Regex("[0-9a-f]{32}").matches(restore)) throw Refused("restore")
        val entry = state.announced.find { it["commitment"].str == restore }
        // If no held announce has this restore number, NO_ANNOUNCE is used, so the cancel can
        // still be built.
        val body = RestoreMake.cancelBodyOf(me.device, entry?.get("announce")?.str ?: RestoreMake.NO_ANNOUNCE, restore, now)
        val tap = Tap.over(digestOf(body), Tap.creds(state.newestAnchors), tapper)
        Proof.checkTap(tap, digestOf(body), state.newestAnchors, state.counters)
        return obj("cancel" to phoneSigned(me, body), "tap" to tap)
    }

    /** Marks announces with this restore number as on paper, and as cancelled when the
     *  cancel is dated before their wait ends; counts the tap. */
    fun paperCancelledHere(state: DeviceState, restore: String, cancel: Json): DeviceState {
        if (cancel["cancel"]["body"]["restore"].str != restore) throw Refused("not-announced")
        val cancelAt = cancel["cancel"]["body"]["at"].n ?: throw Refused("not-announced")
        // Every held announce with this restore number is marked on paper. It is marked cancelled
        // only if the cancel's at is strictly before its until, and a missing until counts as 0.
        val marked = state.announced.map { when {
            it["commitment"].str != restore -> it
            else -> (it.members!! + ("paper" to true.j)).let { withMark ->
                JObj(if (cancelAt < (it["until"].n ?: 0L)) withMark + ("cancelled" to true.j) else withMark)
            }
        } }
        return state.copy(announced = marked).counted(cancel["tap"])
    }

    /** Marks an announce cancelled and counts the tap. */
    fun cancelledHere(state: DeviceState, announce: String, cancel: Json): DeviceState {
        val entry = state.announced.find { it["announce"].str == announce } ?: throw Refused("not-announced")
        return mark(state, entry).counted(cancel["tap"])
    }

    /**
     * Matches on the announce hash, so every entry with that hash is marked.
     */
    private fun mark(state: DeviceState, entry: Json): DeviceState =
        state.copy(announced = state.announced.map { if (it["announce"] == entry["announce"]) JObj(it.members!! + ("cancelled" to true.j)) else it })
}
