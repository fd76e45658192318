package shell.protocol.device

import shell.protocol.check.Proof
import shell.protocol.check.markedLost
import shell.protocol.check.n
import shell.protocol.json.JObj
import shell.protocol.json.Json
import shell.protocol.json.digestOf
import shell.protocol.json.get
import shell.protocol.json.hashOf
import shell.protocol.json.j
import shell.protocol.json.list
import shell.protocol.json.obj
import shell.protocol.json.str
import shell.protocol.make.Ask
import shell.protocol.make.Commands
import shell.protocol.make.OwnerKey
import shell.protocol.make.Tap
import shell.protocol.make.Tapper
import shell.protocol.make.phoneSigned

/** Device: waits, walking away, losing it. */
object Waits {

    /** How long a forgotten pin waits after its request expires: three hours. */
    const val PIN_FORGOT_WAIT_MS = 10800000L

    /** The waits a device may know. */
    data class Pending(val ticket: String, val name: String, val ends: Long)
    data class PinReset(val request: String, val until: Long)

    // pending waits listed in the devices view that have not yet ended
    fun pending(state: DeviceState, now: Long): List<Pending> =
        (state.devices?.get("pending").list ?: emptyList()).map {
            /**
             * Every entry must carry ticket, name and ends or this throws. A wait is dropped once
             * `now` equals `ends`.
             */
            Pending(it["ticket"].str!!, it["name"].str!!, it["ends"].n!!)
        }.filter { now < it.ends }

    // ONLY from cards and waits stored HERE; the first per request counts, and only while not yet over
    fun pinResets(state: DeviceState, now: Long): List<PinReset> {
        val onCards = state.cards.filter { card ->
            card["request"]["op"]["name"].str == "pin.forgot"
        }.mapNotNull { card ->
            val id = card["request"]["id"].str
            val expires = card["request"]["expires"].n
            // The wait runs three hours past the request's expiry, e.g. expires 1000 gives until
            // 10801000.
            if (id != null && expires != null) PinReset(id, expires + PIN_FORGOT_WAIT_MS) else null
        }
        val onFile = state.pinWaits.map { PinReset(it["request"].str!!, it["until"].n!!) }
        // Cards come before stored waits, so for a request found in both, the card's `until` is
        // kept. The end check runs after that choice, so an ended card wait is not replaced by a
        // stored one.
        return (onCards + onFile).distinctBy { it.request }.filter { now < it.until }
    }

    /** Record a forgotten-pin wait from the approval it reached here, once per request. */
    fun approved(state: DeviceState, card: Json): DeviceState {
        val request = card["request"]
        if (request["op"]["name"].str != "pin.forgot") return state      // only this op leaves a wait
        val id = request["id"].str ?: return state
        val expires = request["expires"].n ?: return state
        // A repeated approval of the same request returns the state unchanged.
        if (state.pinWaits.any { it["request"].str == id }) return state // already recorded
        return state.copy(
            pinWaits = state.pinWaits + obj("request" to id.j, "until" to (expires + PIN_FORGOT_WAIT_MS).j)
        )
    }

    // whether this device's own entry is marked lost
    fun lostHere(state: DeviceState): Boolean =
        markedLost(state.devices?.get("devices").list?.firstOrNull { it["device"].str == state.device })

    // ── walking away + losing it ──────────────────────────────────────────────

    /** Ask from this phone to cancel the pending wait it names. */
    fun askCancel(state: DeviceState, key: OwnerKey, pending: String, at: Long): Json {
        if (key.device != state.device) throw Refused("not-this-phone")
        // a phone marked lost asks nothing
        if (lostHere(state)) throw Refused("lost-here")
        // The ticket must be exactly 32 lowercase hex characters. Uppercase or a longer string is
        // refused.
        if (!"[0-9a-f]{32}".toRegex().matches(pending)) throw Refused("pending")
        return Ask.recoveryCancel(key, pending, at)
    }

    /** The hash of the live `recovery.cancel` request for this pending, if there is one. */
    fun cancelCard(state: DeviceState, pending: String, now: Long): String? =
        Approve.live(state, now).cards.firstOrNull {
            it["request"]["op"]["name"].str == "recovery.cancel" &&
                it["request"]["op"]["args"]["pending"].str == pending
        }?.let { hashOf(it["request"]!!) }

    /** Apply an approved cancel here: the reset stops being a promise. Only for
     *  `recovery.cancel`, addressed to the pending it names; everything else leaves state untouched. */
    fun cancelled(state: DeviceState, card: Json): DeviceState {
        if (card["request"]["op"]["name"].str != "recovery.cancel") return state
        val pending = card["request"]["op"]["args"]["pending"].str
        // This removes both the card and the stored wait, so `pinResets` finds the reset in
        // neither source.
        return state.copy(
            cards = state.cards.filterNot {
                it["request"]["op"]["name"].str == "pin.forgot" && it["request"]["id"].str == pending
            },
            pinWaits = state.pinWaits.filterNot { it["request"].str == pending }
        )
    }

    /** The other phones of this device's person that are not marked lost — `[]` from a marked-lost phone. */
    fun markable(state: DeviceState): List<String> {
        if (lostHere(state)) return emptyList()
        // Without its own entry or a person on it, this device has nothing to mark.
        val own = state.devices?.get("devices").list
            ?.firstOrNull { it["device"].str == state.device }?.get("person").str ?: return emptyList()
        return (state.devices?.get("devices").list ?: emptyList())
            .filter {
                it["device"].str != state.device &&
                    it["kind"].str == "phone" &&
                    it["person"].str == own &&
                    !markedLost(it)
            }
            .map { it["device"].str!! }
    }

    /** Mark a lost phone: a phone-signed command + a crowd tap over it.
     *  @param pending the ticket of a live pending wait.
     *  @throws Refused when the mark is not allowed from here. */
    @Throws(Refused::class)
    fun markLost(state: DeviceState, target: String, pending: String, key: OwnerKey, now: Long, nonce: String, tapper: Tapper): Json {
        if (key.device != state.device) throw Refused("not-this-phone")
        if (lostHere(state)) throw Refused("lost-here")
        if (target !in markable(state)) throw Refused("not-markable")
        // a pending that does not exist authorizes nothing
        if (pending(state, now).none { it.ticket == pending }) throw Refused("no-pending")
        val command = Commands.body(key.device, "device.mark-lost",
            Commands.markLost(target = target, pending = pending), now, nonce)
        val newest = state.newestAnchors
        // The tap covers the unsigned command body, not the phone signature.
        val digest = digestOf(command)
        val tap = Tap.over(digest, Tap.creds(newest), tapper)
        // The tap is checked against the anchors it was built from and this state's counters
        // before the mark is returned.
        Proof.checkTap(tap, digest, newest, state.counters)
        return obj("command" to phoneSigned(key, command), "tap" to tap)
    }

    /** Count the mark's tap here. */
    fun markedHere(state: DeviceState, mark: Json): DeviceState {
        // A mark is counted only if it names `device.mark-lost` and its tap is an object.
        if (mark["command"]["body"]["name"].str != "device.mark-lost" || mark["tap"] !is JObj) throw Refused("not-a-mark")
        return state.counted(mark["tap"])
    }
}
