package shell.app.ui

import shell.app.R
import shell.protocol.check.Fetch
import shell.protocol.check.n
import shell.protocol.check.markedLost
import shell.protocol.device.Alarm
import shell.protocol.device.Approve
import shell.protocol.device.CardText
import shell.protocol.device.DeviceState
import shell.protocol.device.Outbox
import shell.protocol.device.Reach
import shell.protocol.device.Refused
import shell.protocol.device.Restores
import shell.protocol.device.Waits
import shell.protocol.json.JBool
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.list
import shell.protocol.json.str
import shell.protocol.json.hashOf
import shell.protocol.make.Commands
import shell.protocol.make.OwnerKey
import shell.protocol.make.Tapper

// What the Home surface shows, settled once per state: which rows exist, which
// pane buttons are there, the status line.
//
// "Reads, never decides": nothing in here looks at the clock or loads the
// keystore. The caller stamps `now`, settles the keystore, and checks whether
// notifications are enabled once, then hands them in. The model takes answers
// and turns them into what to draw.
class HomeModel(
    private val state: DeviceState,
    now: Long,
    notificationsOn: Boolean,
    keystore: Json?,
    val unlocked: Boolean,
    reach: Reach = Reach.NONE,
) {
    // The phone we are listening to now, and the listed devices.
    private val device = state.device
    private val entries = state.devices?.get("devices")?.list ?: emptyList()

    // A phone marked lost shows nothing and offers nothing. A SILENT notice
    // from the reach wins over MARKED.
    val lostHere = reach.blocks(state)
    /**
     * Only a SILENT notice passes through from the reach; any other notice it gives is dropped,
     * and the result falls back to MARKED or NONE.
     */
    val notice = if (reach.notice(now) == Reach.Notice.SILENT) Reach.Notice.SILENT
        else if (lostHere) Reach.Notice.MARKED else Reach.Notice.NONE

    // Pane buttons. Marked lost: nothing. Unlocked: the hub, add-a-pc, the
    // hardware-app seam, values, and stop/remove. Locked: open the app, stop,
    // and remove.
    enum class Action { OPEN, SCREENS, ADD_PC, CONSOLE_CODE, UNLOCK_HW, VALUES, SAVE_APP, STOP, REMOVE }

    /**
     * lostHere is tested first, so a lost phone offers no buttons even while unlocked.
     */
    val actions: List<Action> = when {
        lostHere -> emptyList()
        unlocked -> listOf(
            Action.SCREENS, Action.ADD_PC, Action.CONSOLE_CODE,
            Action.UNLOCK_HW, Action.VALUES, Action.SAVE_APP, Action.STOP, Action.REMOVE
        )
        else -> listOf(Action.OPEN, Action.STOP, Action.REMOVE)
    }

    data class DeviceLine(val device: String, val kind: String, val name: String, val lost: Boolean) {
        /**
         * An unknown kind throws only when kindWords is read, not when the line is built.
         */
        val kindWords: Int
            get() = when (kind) {
                "phone" -> R.string.kind_phone
                "pc" -> R.string.kind_pc
                "reviewer" -> R.string.kind_reviewer
                "tower" -> R.string.kind_tower
                else -> error("no device kind $kind")
            }
    }

    // What this phone may remove from here: the other devices of its own
    // person. None on a phone marked lost.
    val removable: List<DeviceLine> = run {
        // When several entries share this device id, the first one decides the person.
        val me = entries.firstOrNull { it.get("device").str == device }
        val person = me?.get("person").str
        // If this phone's own entry is missing or names no person, nothing is removable. This
        // phone is never in its own list.
        entries.filter {
            !lostHere && person != null && it.get("device").str != device &&
                it.get("person").str == person
        }.map { dev ->
            DeviceLine(
                device = dev.get("device").str!!,
                kind = dev.get("kind").str!!,
                name = CardText.shown(dev.get("name")?.str ?: ""),
                lost = markedLost(dev)
            )
        }
    }

    data class WaitLine(val id: String, val name: String?, val ends: Long, val card: String?)

    // Waits this phone asked, framed alike: pending waits and pin resets that
    // have not yet taken hold. A phone marked lost shows none.
    val waits: List<WaitLine> = if (lostHere) emptyList() else Waits.pending(state, now).map {
        WaitLine(it.ticket, CardText.shown(it.name), it.ends,
            Waits.cancelCard(state, it.ticket, now))
    } + Waits.pinResets(state, now).map {
        WaitLine(it.request, null, it.until, Waits.cancelCard(state, it.request, now))
    }

    data class Replacement(val ticket: String, val name: String, val ends: Long)

    // This phone's pending waits, offered as the replacement a mark names.
    val replacements: List<Replacement> =
        Waits.pending(state, now).map { Replacement(it.ticket, CardText.shown(it.name), it.ends) }

    // The marks this screen offers: removable devices that the Waits predicate
    // lets be marked, and only while unlocked. They are offered only while a
    // replacement is pending.
    private val markableHere: List<DeviceLine> =
        if (!unlocked) emptyList() else {
            val markable = Waits.markable(state)
            removable.filter { it.device in markable }
        }
    /**
     * markableHere is kept apart so markNeedsReplacement can still see devices to mark when this
     * list is emptied for want of a replacement.
     */
    val markable: List<DeviceLine> = if (replacements.isEmpty()) emptyList() else markableHere

    // There are devices to mark, but no replacement to name against them.
    val markNeedsReplacement = replacements.isEmpty() && markableHere.isNotEmpty()

    // The restore this phone learned of but has not announced, while it is
    // neither cancelled nor past its end.
    data class UnannouncedLine(val restore: String, val until: Long)
    /**
     * A restore without "ends" reads as ending at 0, so it is hidden for any `now` at or after 0.
     */
    val unannounced: UnannouncedLine? =
        if (lostHere) null
        else state.unseen?.takeIf { it.get("cancelled") != JBool(true) && now < (it.get("ends").n ?: 0L) }
            ?.let { UnannouncedLine(it.get("restore").str!!, it.get("ends").n!!) }

    // Paper waits; none on a phone marked lost.
    val paperWaits: List<Restores.PaperWait> =
        if (lostHere) emptyList() else Restores.paperWaits(state, now)

    // What is still waiting to be sent.
    val outbox: List<Outbox.Line> = Outbox.lines(state, now)

    // Whether this phone is holding its alarms back.
    val deferred = state.deferring

    data class AlarmLine(
        val cause: String,
        val kind: String,
        val key: String?,
        val seq: Long,
        val words: String?,
        val loud: Boolean,
    ) {
        companion object {
            fun of(a: Alarm.Open): AlarmLine = AlarmLine(a.cause, a.kind, a.key, a.seq, a.words, a.loud)
        }
    }

    // Every open alarm.
    val alarms: List<AlarmLine> = state.alarms.map { AlarmLine.of(it) }
    // Causes of the alarms not yet shown.
    val showsFirst: List<String> = Alarm.unshown(state).map { it.cause }

    // Whether the operating system lets this app show notifications at all.
    val notificationsOff = !notificationsOn

    // The cards the hub offers this phone to answer. Locked, only those that
    // can be answered while locked show; a phone marked lost shows none.
    data class CardLine(val request: String, val words: String?)
    val cards: List<CardLine> = Approve.live(state, now).cards
        .filter { !lostHere && (unlocked || Approve.answersLocked(it)) }
        .map {
            // An unreadable card still gets a row, just without words.
            val words = try {
                CardText.of(it).sentence
            } catch (_: CardText.Unreadable) {
                null // the words are for a reader only
            }
            // The row is keyed by the hash of the card's request, and a card with no request
            // throws here.
            CardLine(hashOf(it.get("request")!!), words)
        }

    // Announcements still running: not cancelled and not yet past `until`.
    data class AnnouncedLine(val announce: String, val gen: Long, val until: Long, val drill: Boolean)
    /**
     * As with the restore, a missing "until" counts as 0, so that announcement is dropped.
     */
    val announced: List<AnnouncedLine> = state.announced
        .filter { !lostHere && it.get("cancelled") != JBool(true) && now < (it.get("until").n ?: 0L) }
        .map {
            AnnouncedLine(
                it.get("announce").str!!, it.get("copy").get("gen").n!!,
                it.get("until").n!!, it.get("drill") == JBool(true)
            )
        }

    // The devices the hub's verdict lists on a weaker chip; weakerPhones
    // reads this list.
    private val weakerKids: List<String> = state.devices?.let(Fetch::weakerPhones) ?: emptyList()

    // Status lines about this phone's standing, only while unlocked.
    val status: List<Int> = if (!unlocked) emptyList() else when (state.standing(keystore)) {
        DeviceState.Standing.CHIP -> emptyList()
        DeviceState.Standing.WEAKER -> when {
            // With no keystore handed in, this one line takes the place of the two this-phone
            // lines.
            keystore == null -> listOf(R.string.weaker_unread)
            else -> listOf(R.string.weaker_this_phone, R.string.weaker_restarts)
        }
        DeviceState.Standing.UNLISTED -> listOf(R.string.weaker_unlisted)
    }

    // Names of the listed devices on a weaker chip, only while unlocked.
    val weakerPhones: List<String> = if (!unlocked) emptyList() else {
        (state.devices?.get("devices")?.list ?: emptyList())
            .filter { it.get("device").str in weakerKids }
            .map { CardText.shown(it.get("name")?.str ?: "") }
    }

    // Stop and removal of this phone: the (purpose, body) a press builds.
    // Null for a pane that only moves between screens.
    fun command(action: Action): Pair<String, Json>? = when (action) {
        Action.STOP -> "stop" to Commands.stop()
        // This removes this phone itself; removal() is the press that removes another device.
        Action.REMOVE -> "device.remove" to Commands.remove(device)
        else -> null
    }

    // A press names a row, and the device that goes is that row's. The row has
    // to be one that removable holds.
    fun removal(line: DeviceLine): Pair<String, Json> {
        // A line from an older model fails this check once that device has left removable.
        require(line in removable) { "not a device this phone removes" }
        return "device.remove" to Commands.remove(line.device)
    }

    // Asks to cancel a wait this phone shows, with the given key and time.
    fun cancelAsk(line: WaitLine, key: OwnerKey, at: Long): Json {
        require(line in waits) { "not a wait this phone shows" }
        return Waits.askCancel(state, key, line.id, at)
    }

    // Marks a device lost against a replacement; both have to be ones this
    // screen offers.
    @Throws(Refused::class)
    fun markLost(
        held: DeviceState,
        line: DeviceLine,
        replacement: Replacement,
        key: OwnerKey,
        now: Long,
        nonce: String,
        tapper: Tapper,
    ): Json {
        // Data-class equality decides this, so a rebuilt line with the same fields passes. The
        // check fails whenever the phone is locked or no replacement is pending, because markable
        // is then empty. The mark itself is built from `held`, not from the state this model read.
        require(line in markable && replacement in replacements) { "not a mark this screen offers" }
        return Waits.markLost(held, line.device, replacement.ticket, key, now, nonce, tapper)
    }

}
