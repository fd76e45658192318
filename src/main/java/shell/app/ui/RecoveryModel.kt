/*
 * Runs the account recovery flow as a state machine held in `step`. The UI calls its methods with
 * typed input or with results of work run elsewhere, and each method moves the step or leaves it
 * alone. Key rounds run in `runKey` on a worker thread and are applied by `keyDone`; `signed`,
 * `sent`, `checked`, `registered` and `followed` apply other results in the same way, dropping any
 * that arrive for a step that has moved on. The flow is: read sheet A with the PIN, sign and send
 * the start, follow the wait, then pick lost keys, add new ones, review, sign with the surviving
 * key and register. Secrets (PIN, sheet-A bytes, the signed recovery and new keys' PUKs) live in
 * private fields and are wiped once used or by `forget`.
 */
package shell.app.ui

import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.piv.PivSession
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import shell.app.R
import shell.app.Shell
import shell.app.keys.DeviceKeys
import shell.app.keys.Joining
import shell.app.keys.KeyRecovery
import shell.app.keys.OwnerSigner
import shell.app.keys.RecoveryFollow
import shell.app.keys.RecoveryKeys
import shell.app.keys.RecoveryWait
import shell.app.keys.RecoveryWaits
import shell.app.keys.SheetABytes
import shell.app.net.RecoveryLink
import shell.app.nfc.KeyReset
import shell.app.nfc.KeySetup
import shell.app.nfc.PivPinRefused
import shell.app.nfc.SheetAOnKey
import shell.protocol.check.CheckError
import shell.protocol.check.bytesOf
import shell.protocol.device.DeviceState
import shell.protocol.device.Refused
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.list
import shell.protocol.json.str
import shell.protocol.make.RoundKey
import shell.protocol.wire.Reply
import shell.protocol.wire.ServerRefused

/**
 * The steps of recovering an account with a surviving hardware key: reading sheet A off the key,
 * waiting out the recovery, then choosing which keys stay, adding new ones and registering the change.
 */
class RecoveryModel(
    private val waits: RecoveryWaits,
    joined: Boolean,
    private val io: (() -> Unit) -> Unit = { it() },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val forgetPhone: () -> Unit = {},
    private val held: () -> DeviceState? = {
        runCatching { Shell.state() }.getOrNull()
    },
) {

    // Steps are data objects or data classes, so checks such as `step !=
    // Step.Unblock(PivUnblock.At.HOLD)` compare by value rather than by instance.
    sealed interface Step {
        data object Intro : Step
        data object Joined : Step
        data object Pin : Step
        data object NewPin : Step
        data object Sending : Step
        /**
         * `check` comes from a `KeyRecovery.Unchecked` failure or a pending follow outcome, and
         * `closed` is worked out by `pending`.
         */
        data class Pending(
            val check: String?,
            /** The window for the start to land has passed. */
            val closed: Boolean = false,
        ) : Step
        data object Hold : Step
        /**
         * `followable` stays true unless a follow outcome says otherwise.
         */
        data class Waiting(
            val wait: RecoveryWait,
            val check: String? = null,
            val followable: Boolean = true,
        ) : Step
        /**
         * Reached when a follow answers that the wait is unlisted; `giveUpAsk` offers giving up
         * only some time after `wait.ends`.
         */
        data class Listing(val wait: RecoveryWait, val check: String?) : Step
        data object CheckPin : Step
        data object CheckHold : Step
        data object Checking : Step
        data object Signing : Step
        data object Confirming : Step
        data object Survivor : Step
        data object Sign : Step
        data class Review(val keeps: List<String>, val removes: List<String>, val adds: List<String>) : Step
        /** [serial] is known only when the key was refused as not fresh and reported its serial. */
        data class NewKey(val index: Int, val serial: Long? = null) : Step
        data class Unblock(val at: PivUnblock.At) : Step
        data class ResetKey(val index: Int, val serial: Long) : Step
        data class Puk(val index: Int) : Step
        data class PukBack(val index: Int) : Step
        data class More(val count: Int) : Step
        data object ShortWait : Step
        data object Registering : Step
        data class Statement(val check: String?) : Step
        /**
         * Counts of keys added and removed; both are zero when the change was finished by a follow
         * from the statement step or with no lost keys.
         */
        data class Done(val added: Int, val removed: Int) : Step
        /**
         * `lost` holds indices into `names`, copied so later toggles do not alter an already
         * returned step.
         */
        data class Keys(val names: List<String>, val lost: Set<Int>) : Step
        /**
         * `words` is the string resource picked by `giveUpAsk` for the step being left.
         */
        data class GiveUp(val words: Int) : Step
        data object GaveUp : Step
        /**
         * `words` is a string resource and `arg` its argument; `retry` decides whether `retry()`
         * may leave this step.
         */
        data class Failed(val words: Int, val arg: String?, val retry: Boolean) : Step
    }

    // String resource shown with the current step; every `go` replaces it, and `followed` may
    // overwrite it after moving.
    var note: Int? = null
        private set
    var noteArg: String? = null
        private set
    // Sets the step together with its note, so a note never outlives the step it was given for.
    private fun go(s: Step, note: Int? = null, arg: String? = null): Step {
        step = s
        this.note = note
        this.noteArg = arg
        return s
    }

    /** The held device's listed hardware keys, cached once read. */
    private var shown: List<Json>? = null
    // When no device state is held the empty result is not cached, so a later call can still read
    // the list; an empty `hw` list once read is cached.
    private fun listed(): List<Json> {
        shown?.let { return it }
        val state = held() ?: return emptyList()
        val list = state.newestAnchors.get("hw").list ?: emptyList()
        shown = list
        return list
    }

    // Missing names become empty strings so positions still match `listed()` and the indices in
    // `lost`.
    private fun names(): List<String> = listed().map { it.get("name").str.orEmpty() }

    // Copies `lost` so the returned step does not change when `lost` is edited later.
    private fun keys(): Step = Step.Keys(names(), lost.toSet())

    /** The PIN typed for the current step; wiped as soon as it is no longer needed. */
    private var pin: CharArray? = null

    /** The surviving key's entry and every recovery key added so far. */
    private var survivor: Json? = null
    // New keys set up in this recovery, in order; a `NewKey`, `Puk` or `PukBack` index is a
    // position in this list.
    private val added = mutableListOf<KeySetup.Ready>()

    /** True when the keys step chose to add new keys rather than only drop lost ones. */
    private var adding = false

    // Tracks the PUK and new-PIN entry of the unblock detour; its answers give the next
    // `PivUnblock.At` and the words to show.
    private val unblocking = PivUnblock()

    /** The PIV key of a key whose PIN is blocked, kept while it is being unblocked. */
    private var blockedKey: ByteArray? = null

    // Where each detour returns to.
    private var unblockBack: Step = Step.Hold
    // Set by `checkWithKey` to the `Waiting` step the check started from.
    private var checkBack: Step = Step.Intro
    // Set by `giveUpAsk` to the step the give-up question was asked from.
    private var giveUpBack: Step = Step.Intro
    /** Indices of the listed keys marked lost. */
    private val lost = sortedSetOf<Int>()

    /** Sheet-A bytes read off a key, handed out once by [takeRead]. */
    private var read: ByteArray? = null

    /** What the held key signed, handed out once by [takeMade]. */
    private var made: Joining.Recovered? = null

    // The start step comes from the stored wait. For example, no wait with a pending start held
    // gives `Sending`, and a wait when already joined goes straight to the keys list. Any failure
    // reading it gives a non-retryable `Failed` with the refusal reason or the exception class
    // name.
    var step: Step = try {
        val wait = waits.load()
        when {
            wait == null && waits.pendingHeld() -> Step.Sending
            wait == null && waits.wasCancelled() ->
                Step.Failed(R.string.recovery_cancelled, null, retry = true)
            wait == null -> if (joined) Step.Joined else Step.Intro
            joined -> keys()
            else -> Step.Waiting(wait, null)
        }
    } catch (e: Exception) {
        Step.Failed(
            R.string.recovery_wait_unreadable,
            (e as? Refused)?.why ?: e::class.java.simpleName,
            retry = false,
        )
    }
        // Only this model moves the step, mostly through `go`.
        private set

    // Only the intro step can start the PIN entry; any other step is returned unchanged.
    fun begin(): Step = when (step) {
        Step.Intro -> go(Step.Pin)
        else -> step
    }

    /** Takes the PIN for whichever PIN step is showing; anything typed elsewhere is wiped. */
    fun pin(typed: CharArray): Step {
        // Each PIN step leads to the step that uses the PIN: `Pin` to `Hold`, `NewPin` to
        // `Survivor` and `CheckPin` to `CheckHold`.
        val onward = when (step) {
            Step.Pin -> Step.Hold
            Step.NewPin -> Step.Survivor
            Step.CheckPin -> Step.CheckHold
            else -> null
        }
        // A PIN typed when no PIN step is showing is wiped and not stored.
        if (onward == null) { typed.fill('\u0000'); return step }
        // Any earlier PIN is wiped before the model takes ownership of the new array.
        pin?.fill('\u0000')
        pin = typed
        return go(onward)
    }

    // Outcome of one key round from `runKey`, handed back to `keyDone` so only the step it was run
    // for is moved.
    sealed interface KeyResult {
        class Read(val bytes: ByteArray) : KeyResult
        class Survived(val entry: Json) : KeyResult
        class Set(val ready: KeySetup.Ready) : KeyResult
        /** The key's PIN is blocked; [piv] is the key's PIV public key. */
        class Blocked(val piv: ByteArray) : KeyResult
        data object Unblocked : KeyResult
        /** Failed at [at]; ignored if the step has moved on since. */
        class Failed(val at: Step, val e: Exception) : KeyResult
    }

    /** Runs the key round the current step asks for; meant for a worker thread. */
    fun runKey(
        connection: SmartCardConnection,
        setup: KeySetup = KeySetup(),
        reset: KeyReset = KeyReset(),
    ): KeyResult {
        // The step is read once, so the result names the step it ran for even if `step` changes
        // meanwhile.
        val step = this.step
        // Unblocking runs only at the `HOLD` stage and only against the PIV key recorded when the
        // PIN was found blocked.
        if (step is Step.Unblock) {
            return try {
                if (step.at != PivUnblock.At.HOLD) throw Refused("step")
                val piv = blockedKey ?: throw Refused("piv-other-key")
                KeyResult.Unblocked.also { unblocking.run(connection, piv) }
            } catch (e: Exception) {
                KeyResult.Failed(step, e)
            }
        }
        // Every step apart from key setup reads with the PIN: sheet A at the hold steps, the
        // survivor at `Survivor` and the survivor's sheet A at `Sign`.
        if (step !is Step.NewKey && step !is Step.ResetKey) {
            // Hold steps take the PIN over; the others read a copy of it.
            val secret: CharArray = when (step) {
                // After a hold step the model keeps no PIN; if none was stored, the round fails
                // with `Refused("pin")` before touching the key.
                Step.Hold, Step.CheckHold -> pin.also { pin = null }
                Step.Survivor, Step.Sign -> pin?.copyOf()
                else -> null
            } ?: return KeyResult.Failed(step, Refused("pin"))
            return try {
                if (step is Step.Survivor) {
                    // Passes the whole listed set and the entries marked lost.
                    KeyResult.Survived(RecoveryKeys.survivor(connection, listed(), listed().filterIndexed { i, _ -> i in lost }, secret))
                } else if (step is Step.Sign) {
                    // At `Sign` the survivor's PIV key must be known, which needs `survivor` set
                    // by the earlier `Survivor` round.
                    val me = survivorPiv() ?: throw Refused("hw-not-listed")
                    KeyResult.Read(RecoveryKeys.readSheetA(connection, me, secret))
                } else {
                    KeyResult.Read(SheetAOnKey.read(connection, secret))
                }
            } catch (e: Exception) {
                // A blocked PIN becomes `Blocked` only if the key's PIV key can still be read;
                // otherwise it is reported as a failure.
                val piv = if ((e as? Refused)?.why == "piv-pin-blocked") heldKey(connection) else null
                if (piv != null) KeyResult.Blocked(piv) else KeyResult.Failed(step, e)
            }
        }
        // Setup steps keep the model's PIN and pass copies, so the same PIN serves every new key
        // added in turn.
        val pin = this.pin ?: return KeyResult.Failed(step, Refused("pin"))
        return try {
            // Keys already added count too, so their FIDO credentials are passed to the new key
            // and `nextName` skips their names.
            val list = listed() + added.map { it.entry() }
            val make = {
                val name = nextName()
                RecoveryKeys.newKey(setup, connection, name, pin.copyOf(), list.mapNotNull { bytesOf(it.get("fido").get("cred")) })
            }
            // A reset goes through `KeySetup.afterReset` with the serial the refused key reported,
            // which receives `make` for the setup itself.
            val ready = if (step is Step.ResetKey) {
                KeySetup.afterReset(connection, step.serial, reset, list, make)
            } else {
                make()
            }
            KeyResult.Set(ready)
        } catch (e: Exception) {
            KeyResult.Failed(step, e)
        }
    }

    // `null` until a `Survivor` round has stored the entry.
    private fun survivorPiv(): ByteArray? = survivor?.let { bytesOf(it.get("piv"), 65) }

    /** The smallest `key-<n>` not used by a listed or an added key. */
    private fun nextName(): String {
        // Example: with `key-1` and `key-3` listed and `key-2` added, the set skips 1 to 3 and the
        // result is `key-4`.
        val taken = (listed().map { it.get("name").str } + added.map { it.name }).toSet()
        return generateSequence(1) { it + 1 }.map { "key-$it" }.first { it !in taken }
    }

    // Applies a key round's result; a result for a step that has moved on is dropped, and any
    // secret it carries is wiped or forgotten.
    fun keyDone(r: KeyResult): Step = when (r) {
        is KeyResult.Read -> when (step) {
            // The sheet-A bytes wait here until `takeRead` hands them out for signing.
            Step.Hold -> { read = r.bytes; go(Step.Signing) }
            Step.CheckHold -> { read = r.bytes; go(Step.Checking) }
            // At `Sign` the bytes feed `registration` once the step is `Registering`.
            Step.Sign -> { read = r.bytes; go(Step.Registering) }
            else -> { r.bytes.fill(0); step }
        }
        is KeyResult.Survived -> if (step != Step.Survivor) step
        else { survivor = r.entry; if (adding) go(Step.NewKey(added.size)) else review() }

        is KeyResult.Set -> {
            // A set-up result counts only while a new-key or reset step is showing.
            val index = (step as? Step.NewKey)?.index ?: (step as? Step.ResetKey)?.index
            if (index == null) {
                // A late setup's PUK is forgotten since nothing will show it.
                r.ready.puk.forget()
                step
            } else {
                // Added before moving to `Puk`, so `puk()` finds the key at `index`, which was
                // `added.size` when the `NewKey` step was made.
                added.add(r.ready)
                go(Step.Puk(index))
            }
        }

        is KeyResult.Blocked -> when (step) {
            // Remembers which key is blocked and where to come back once it is unblocked.
            Step.Hold, Step.Survivor, Step.Sign, Step.CheckHold -> {
                blockedKey = r.piv; unblockBack = step
                go(Step.Unblock(PivUnblock.At.BLOCKED))
            }
            else -> step
        }
        // On success the PIN set while unblocking replaces the old one, so the step left for the
        // detour can run again with it.
        KeyResult.Unblocked -> if (step != Step.Unblock(PivUnblock.At.HOLD)) step else {
            blockedKey = null; pin?.fill('\u0000')
            pin = unblocking.unblocked()
            go(unblockBack, R.string.piv_unblocked)
        }
        is KeyResult.Failed -> if (step != r.at) step else when (val s = step) {
            is Step.Unblock -> unblocking.refused(r.e, R.string.setup_key_failed)
                .let { u ->
                    if (u.at == null) { forget(); go(Step.Failed(u.words, u.arg, retry = false)) }
                    else go(Step.Unblock(u.at), u.words, u.arg)
                }
            is Step.NewKey -> when {
                (r.e as? KeySetup.NotFresh).let { it != null && it.serial != null } ->
                    go(Step.NewKey(s.index, (r.e as KeySetup.NotFresh).serial),
                        R.string.key_not_fresh, r.e.why)
                // No serial was reported, so `NewKey` gets no serial and `resetKey` will not offer
                // a reset.
                r.e is KeySetup.NotFresh ->
                    go(Step.NewKey(s.index, null), R.string.key_not_fresh_no_serial, r.e.why)
                else ->
                    go(Step.NewKey(s.index, null), R.string.setup_key_failed, (r.e as? Refused)?.why ?: r.e::class.java.simpleName)
            }
            is Step.ResetKey -> when (val why = (r.e as? Refused)?.why) {
                "key-other" -> go(s, R.string.reset_in_place_other, s.serial.toString())
                "key-registered" -> go(s, R.string.recovery_reset_listed)
                else -> if (why in KeySetup.SET_UP_BEFORE) go(s, R.string.reset_key_not_taken, why)
                        else go(s, R.string.setup_key_failed, why ?: r.e::class.java.simpleName)
            }
            else -> keyFailed(s, r.e)
        }
    }

    /** Maps a failed key read back to the PIN step it came from, with words for the reason. */
    private fun keyFailed(s: Step, e: Exception): Step {
        // The tries left are shown only when the PIV refusal reported them.
        val pivTries = (e as? PivPinRefused)?.triesLeft?.toString()
        val refusal = (e as? Refused)?.why
        // At `Sign` a wrong or unlisted key keeps the step and its PIN so another key can be held.
        if (s == Step.Sign && (refusal == "sheet-a-other-key" || refusal == "hw-not-listed")) {
            return go(s, R.string.recovery_key_not_listed)
        }

        // A failed hold returns to its PIN step; `Survivor` and other `Sign` failures return to
        // `NewPin` with the stored PIN wiped.
        val back = when (s) {
            Step.Hold -> Step.Pin
            Step.CheckHold -> Step.CheckPin
            else -> Step.NewPin.also { pin?.fill('\u0000'); pin = null }
        }
        // Example: a `sheet-a-pin` refusal with 2 tries left returns to the PIN step with
        // `piv_pin_wrong` and argument "2"; without tries it shows `recovery_pin_wrong`.
        return when (refusal) {
            "sheet-a-other-key" -> go(back, R.string.recovery_key_not_listed)
            "sheet-a-none" -> go(back, R.string.recovery_key_empty)
            "sheet-a-pin" -> go(back,
                pivTries?.let { R.string.piv_pin_wrong } ?: R.string.recovery_pin_wrong, pivTries)
            "hw-marked-lost" -> go(back, R.string.recovery_key_marked_lost)
            "hw-not-listed" -> go(back, R.string.recovery_key_not_listed)
            else -> go(back, R.string.recovery_key_failed, refusal ?: e::class.java.simpleName)
        }
    }

    // The blocked notice moves on to PUK entry only from its own stage.
    fun unblock() = if (step == Step.Unblock(PivUnblock.At.BLOCKED)) go(Step.Unblock(PivUnblock.At.PUK)) else step

    // The PUK goes to `unblocking`, which decides the next stage and words; outside PUK entry it
    // is wiped.
    fun unblockPuk(typed: CharArray) = if (step != Step.Unblock(PivUnblock.At.PUK)) typed.fill('\u0000').let { step }
    else unblocking.puk(typed).let { go(Step.Unblock(it.at), it.words) }

    // Takes the new PIN and its repeat; anything typed at another stage is wiped.
    fun unblockNewPin(typed: CharArray) =
        if ((step as? Step.Unblock)?.at !in listOf(PivUnblock.At.PIN, PivUnblock.At.PIN_AGAIN))
            typed.fill('\u0000').let { step }
        else unblocking.pin((step as Step.Unblock).at, typed).let { go(Step.Unblock(it.at), it.words) }

    // The caller owns the returned bytes; the model keeps no copy.
    fun takeRead(): ByteArray? = read.also { read = null }

    // Like `takeRead`, the signed recovery is handed out once and then no longer held.
    fun takeMade(): Joining.Recovered? = made.also { made = null }

    // A late success is cleared; a success in time moves to `Sending` and is kept for `takeMade`.
    fun signed(r: Result<Joining.Recovered>) =
        if (step != Step.Signing) step.also { r.getOrNull()?.clear() }
        else r.exceptionOrNull()?.let(::failed) ?: go(Step.Sending).also { made = r.getOrThrow() }

    // Applies the outcome of sending the start, only while `Sending` is showing.
    fun sent(r: Result<RecoveryWait>): Step {
        if (step != Step.Sending) return step
        // Success means the server holds the wait, so the flow follows it.
        val e = r.exceptionOrNull() ?: return go(Step.Waiting(r.getOrThrow(), null))
        return when {
            // No reply and an unchecked reply leave the start pending; only the unchecked one
            // carries a check.
            e is KeyRecovery.NoReply -> go(pending(null))
            e is KeyRecovery.Unchecked -> go(pending(e.check))
            // A start already pending shows the unreadable-wait words, which `giveUpAsk` offers to
            // give up from.
            e is Refused && e.why == "recovery-pending" ->
                go(Step.Failed(R.string.recovery_wait_unreadable, e.why, retry = false))
            else -> failed(e)
        }
    }

    // A pending start is sent again; a retryable failure restarts from the PIN, or from
    // `Confirming` when a change has already been chosen.
    fun retry(): Step = when (val s = step) {
        is Step.Pending -> go(Step.Sending)
        is Step.Failed -> if (s.retry) {
            // A seen cancellation is acknowledged before retrying.
            if (waits.wasCancelled()) waits.seen()
            // A change already chosen only needs confirming again.
            if (survivor != null && (added.isNotEmpty() || lost.isNotEmpty())) go(Step.Confirming)
            else go(Step.Pin)
        } else step
        else -> step
    }

    /** A pending start, marked closed once the wait's path has closed. */
    private fun pending(check: String?): Step.Pending {
        // Closed once `now` reaches the path's close time; with no close time the start stays
        // open.
        val closes = waits.pathCloses()
        return Step.Pending(check, closes != null && now() >= closes)
    }

    // Acknowledges a cancellation shown as a failure when the screen is left.
    fun leave() {
        if (step is Step.Failed && waits.wasCancelled()) waits.seen()
    }

    // The unrouted note is set after the move, because `go` clears notes.
    fun followed(o: RecoveryFollow.Outcome): Step {
        val s = following(o)
        if (o.unrouted) { note = R.string.vpn_not_connected; noteArg = null }
        return s
    }

    // Maps a follow outcome onto the step that is showing now.
    private fun following(o: RecoveryFollow.Outcome): Step {
        val s = step
        // Only answers for a step that is still asking may move it.
        val waiting = s is Step.Waiting || s is Step.Listing || s is Step.Pending
        return when (o) {
            is RecoveryFollow.Outcome.Waiting ->
                if (waiting || s == Step.Sending) go(Step.Waiting(o.wait, o.check, o.followable)) else s
            RecoveryFollow.Outcome.Cancelled ->
                if (waiting) go(Step.Failed(R.string.recovery_cancelled, null, retry = true)) else s
            RecoveryFollow.Outcome.None -> s
            is RecoveryFollow.Outcome.Pending ->
                if (s is Step.Pending) go(pending(o.check)) else s
            is RecoveryFollow.Outcome.StartRefused ->
                if (s is Step.Pending) failed(ServerRefused(o.code, o.check)) else s
            is RecoveryFollow.Outcome.Unlisted ->
                if (waiting) go(Step.Listing(o.wait, o.check)) else s
            is RecoveryFollow.Outcome.Unsigned -> when {
                // Once the change is unsigned, taken or completed, a waiting step moves on to
                // picking keys.
                waiting -> go(keys())
                // The statement step stays, showing the newest check.
                s is Step.Statement -> go(Step.Statement(o.check))
                // A change being confirmed that is still unsigned leaves its fate unknown, so this
                // is a retryable failure.
                s == Step.Confirming ->
                    go(Step.Failed(R.string.recovery_change_unknown, o.check ?: "no-answer", retry = true))
                else -> s
            }
            is RecoveryFollow.Outcome.Taken -> when {
                waiting -> go(keys())
                // The statement step goes through `newPin`, which gives `ShortWait` if the wait
                // was not long enough.
                s is Step.Statement -> newPin(o.wait)
                s == Step.Confirming ->
                    go(Step.Sign, R.string.recovery_change_not_taken)
                else -> s
            }
            is RecoveryFollow.Outcome.Completed -> when {
                waiting -> go(keys())
                // From the statement step nothing was changed, so the counts stay zero.
                s is Step.Statement -> done()
                s == Step.Confirming -> done(added.size, lost.size)
                else -> s
            }
        }
    }

    // A follow that fails while confirming leaves the change unknown; at other steps it is
    // ignored.
    fun followFailed(e: Throwable): Step =
        if (step != Step.Confirming) step
        else go(Step.Failed(R.string.recovery_change_unknown,
            (e as? Refused)?.why ?: e::class.java.simpleName, retry = true))

    /** The wait can be checked with the key only before it ends. */
    fun checkable(): Boolean = (step as? Step.Waiting)?.wait?.let { now() < it.ends } == true

    // Only a `Waiting` step before its end can be checked, and the check returns to it afterwards.
    fun checkWithKey(): Step {
        val s = step
        if (!checkable()) return s
        checkBack = s
        return go(Step.CheckPin)
    }

    // Leaving the check wipes its PIN and returns to the waiting step it came from.
    fun checkBack(): Step = when (step) {
        Step.CheckPin, Step.CheckHold ->
            pin?.fill('\u0000')
                .let { pin = null }
                .let { go(checkBack) }
        else -> step
    }

    // Outcomes of `check`, applied by `checked`.
    enum class Checked { WAITING, CANCELLED, UNKNOWN }

    /** Asks the server about the stored wait with the sheet-A [bytes]; meant for a worker thread. */
    @Throws(
        UnknownHostException::class,
        NoSuchAlgorithmException::class,
        Shell.NotConnected::class,
        Refused::class,
        ServerRefused::class,
    )
    // The sheet-A bytes are wiped in `finally`, so they are gone whether the check succeeds or
    // throws.
    fun check(bytes: ByteArray, link: RecoveryLink, round: RoundKey, now: Long,
              read: (ByteArray) -> SheetABytes.Read = SheetABytes::read,
    ): Checked {
        try {
            // A check with no stored wait is refused.
            val wait = waits.load() ?: throw Refused("recovery-wait")
            val status = try {
                KeyRecovery.check(bytes, wait, link, round, now, read)
            } catch (e: ServerRefused) {
                // Only the unknown-start refusal is handled here: it is recorded in `waits` and
                // reported as `UNKNOWN`; other refusals propagate.
                if (e.why != UNKNOWN_START) throw e
                waits.unknown()
                return Checked.UNKNOWN
            }
            // Any status but "cancelled" counts as still waiting; a cancellation is stored in
            // `waits`.
            if (status.status != "cancelled") return Checked.WAITING
            waits.cancelled()
            return Checked.CANCELLED
        } finally {
            bytes.fill(0)
        }
    }

    // Applies a check result only while `Checking` is showing.
    fun checked(r: Result<Checked>): Step {
        if (step != Step.Checking) return step
        val e = r.exceptionOrNull() ?: return when (r.getOrThrow()) {
            Checked.WAITING -> go(checkBack, R.string.recovery_check_waiting)
            Checked.CANCELLED -> go(Step.Failed(R.string.recovery_cancelled, null, retry = true))
            // An unknown start with a pending start held returns to the pending step; otherwise it
            // is a retryable failure.
            Checked.UNKNOWN ->
                if (waits.pendingHeld()) go(pending(null))
                else go(Step.Failed(R.string.recovery_check_unknown, null, retry = true))
        }
        // The reason comes from a `Refused`, a `ServerRefused` or a `CheckError`, falling back to
        // the class name.
        val why = (e as? Refused)?.why ?: when (e) {
            is ServerRefused -> e.why
            is CheckError -> e.check
            else -> null
        }
        // A sheet A from another sheet asks for the PIN again instead of leaving the check.
        if (why == "sheet-a-other") return go(Step.CheckPin, R.string.recovery_check_other_sheet)
        return go(checkBack, R.string.recovery_check_failed, why ?: e::class.java.simpleName)
    }

    /** Offers to give the recovery up where it can no longer go on by itself. */
    fun giveUpAsk(): Step {
        // Example: for a listing whose wait ended at time T, giving up is offered from T plus
        // 86,400,000 ms on; earlier, the step is returned unchanged.
        val s = step
        val words = when {
            s is Step.Pending -> R.string.recovery_give_up_pending
            s is Step.Listing && now() >= s.wait.ends + GIVE_UP_AFTER_MS -> R.string.recovery_give_up_listing
            s is Step.Failed && s.words == R.string.recovery_wait_unreadable ->
                R.string.recovery_give_up_unreadable
            else -> return s
        }
        giveUpBack = s
        return go(Step.GiveUp(words))
    }

    fun giveUpBack(): Step = if (step is Step.GiveUp) go(giveUpBack) else step

    // Giving up wipes secrets, drops the stored wait and, if no device state is held, forgets the
    // phone too; the last two run through `io`.
    fun giveUp(): Step {
        if (step !is Step.GiveUp) return step
        forget()
        // Read on the calling thread, before `io` runs the drop.
        val bare = held() == null
        io { waits.drop(); if (bare) forgetPhone() }
        return go(Step.GaveUp)
    }

    // Toggles a key between kept and lost. Example: with 3 keys and 1 lost, a second can be
    // marked, but a third makes `lost.size + 1 >= 3` and is refused with a note.
    fun lost(index: Int): Step {
        val s = step as? Step.Keys ?: return step
        if (index !in s.names.indices) return step
        if (index in lost) lost.remove(index)
        // At least one key has to stay.
        else if (lost.size + 1 >= s.names.size) return go(s, R.string.recovery_keys_one_stays)
        else lost.add(index)
        return go(keys())
    }

    // With nothing lost there is no change to make, so the recovery ends at once.
    fun keep(): Step {
        if (step !is Step.Keys) return step
        if (lost.isEmpty()) return done()
        adding = false
        return change()
    }

    // Only the short-wait step can finish without a change.
    fun finishWithout(): Step = if (step == Step.ShortWait) done() else step

    fun newKeys(): Step {
        if (step !is Step.Keys) return step
        adding = true
        return change()
    }

    // With no stored wait the step stays; a wait without `done` asks for the statement, and one
    // with `done` goes on to the PIN.
    private fun change(): Step {
        val wait = waits.load() ?: return step
        return if (wait.done == null) go(Step.Statement(null)) else newPin(wait)
    }

    // Splits the listed names by the `lost` indices and adds the names of new keys.
    private fun review(): Step {
        val names = names()
        val keeps = names.filterIndexed { i, _ -> i !in lost }
        val removes = names.filterIndexed { i, _ -> i in lost }
        return go(Step.Review(keeps, removes, added.map { it.name }))
    }

    fun approve(): Step = if (step is Step.Review) go(Step.Sign) else step

    // `w.done` must be set; `change` checks this, and follow outcomes reach here only from the
    // statement step.
    private fun newPin(
        w: RecoveryWait,
    ): Step {
        val done = w.done!!
        return if (!RecoveryKeys.longEnough(done)) go(Step.ShortWait)
        else go(Step.NewPin)
    }

    /** Offered only where the new key was refused and reported its serial. */
    fun resetKey(): Step {
        // Only a refused key that reported its serial can be reset.
        val s = step as? Step.NewKey ?: return step
        return s.serial?.let { go(Step.ResetKey(s.index, it)) } ?: step
    }

    // Going back drops the serial, so the reset is not offered again until another refusal reports
    // one.
    fun resetBack(): Step {
        val s = step as? Step.ResetKey ?: return step
        return go(Step.NewKey(s.index))
    }

    // The PUK of the key at this `Puk` step, or `null` at any other step or index.
    fun puk(): CharArray? = (step as? Step.Puk)?.index
        ?.let(added::getOrNull)?.puk?.show()

    // Once shown, the PUK must be typed back.
    fun pukShown(): Step = (step as? Step.Puk)?.let { go(Step.PukBack(it.index)) } ?: step

    // Typed input at any other step is wiped.
    fun pukBack(typed: CharArray): Step {
        val s = step as? Step.PukBack ?: return typed.fill('\u0000').let { step }
        try {
            // A `Refused` from `readBack` means the typed PUK differs, so the PUK is shown again
            // with a note.
            added[s.index].puk.readBack(typed)
            return go(Step.More(added.size))
        } catch (_: Refused) {
            return go(Step.Puk(s.index), R.string.setup_puk_differs)
        }
    }

    // The next key's index is the current count of added keys.
    fun another(): Step = if (step is Step.More) go(Step.NewKey(added.size)) else step

    // Stops adding and shows the review.
    fun register(): Step = if (step is Step.More) review() else step

    /** Builds and sends the key change signed with the sheet-A [bytes]; meant for a worker thread. */
    @Throws(Refused::class, ServerRefused::class)
    fun registration(bytes: ByteArray, now: Long, send: (Json) -> Reply) {
        // The bytes are wiped in `finally` whatever happens; the stored wait, the held state and a
        // chosen survivor are all required first.
        try {
            val wait = waits.load() ?: throw Refused("recovery-wait")
            val state = held() ?: throw Refused("not-held")
            if (survivor == null) throw Refused("hw-not-listed")
            val named = listed()
            // Built from the listed keys, the indices marked lost and the entries of added keys.
            val hw = RecoveryKeys.hw(named, lost, added.map { it.entry() })
            val subs = RecoveryKeys.submission(bytes, wait, state, named, hw, now)
            RecoveryKeys.registered(send(subs), subs)
        } finally {
            bytes.fill(0)
        }
    }

    // On success the counts of added and lost keys go to `Done`.
    fun registered(r: Result<Unit>): Step =
        if (step != Step.Registering) step
        else r.exceptionOrNull()?.let(::failed) ?: done(added.size, lost.size)

    // The stored wait is dropped through `io`, then every held secret is wiped.
    private fun done(added: Int = 0, removed: Int = 0): Step {
        io { waits.drop() }
        forget()
        return go(Step.Done(added, removed))
    }

    /** Wipes every secret this model holds. */
    fun forget() {
        // Only secrets are wiped: `added`, `lost` and `survivor` stay, and added keys' PUKs are
        // forgotten but the keys remain.
        pin?.fill('\u0000')
        pin = null
        unblocking.forget()
        blockedKey = null

        read?.fill(0)
        read = null
        made?.clear()
        made = null
        added.forEach { it.puk.forget() }
    }

    // Failures from `Joining.Enrolled` and `DeviceKeys.SoftwareKey` are not retryable; every other
    // failure is.
    private fun failed(e: Throwable): Step {
        val (words, arg) = words(e)
        return go(Step.Failed(words, arg, retry = e !is Joining.Enrolled && e !is DeviceKeys.SoftwareKey))
    }

    /** The PIV key of the key on [c], or `null` if it cannot be read. */
    private fun heldKey(c: SmartCardConnection): ByteArray? =
        try { KeySetup.heldPiv(PivSession(c)) } catch (_: Exception) { null }

    companion object {
        const val GIVE_UP_AFTER_MS = 86_400_000L

        /**
         * The `ServerRefused` reason `check` treats as an unknown start.
         */
        const val UNKNOWN_START = "recover-status-signature"

        val DONE_WORDS = listOf(R.string.recovery_done, R.string.recovery_done_spent)

        /** Whether [s] is a step whose state is known only to the server. */
        fun reachesServer(s: Step): Boolean =
            s == Step.Sending || s is Step.Pending || s is Step.Waiting ||
                s is Step.Listing || s is Step.Statement

        /**
         * Maps a failure to a string resource and argument: server refusals go through `Send`,
         * setup-type failures through `SetupModel.words`, and the rest through `Send.of`.
         */
        fun words(e: Throwable): Pair<Int, String?> = when (e) {
            is Joining.Enrolled -> R.string.recovery_enrolled to null
            is KeyRecovery.NoReply -> R.string.recovery_no_reply to null
            is ServerRefused -> Send.words(Send.replied(Reply.Failed(e.code, e.why)))
            else ->
                if (e is OwnerSigner.NotAuthenticated || e is DeviceKeys.NoSecureLock ||
                    e is DeviceKeys.SoftwareKey || DeviceKeys.gone(e) || e is CheckError || e is Refused)
                    SetupModel.words(e)
                else Send.words(Send.of(e))
        }

        /** Days, hours and minutes left until [wait] ends, rounded up to the minute. */
        fun left(wait: RecoveryWait, now: Long): Triple<Long, Int, Int> =
            (maxOf(0L, (wait.ends - now + 59_999) / 60_000)).let {
                // Example: 90,061,000 ms left plus 59,999, divided by 60,000, gives 1502 minutes,
                // so 1 day, 1 hour and 2 minutes; a wait already ended gives all zeros.
                Triple(it / 1440, (it / 60 % 24).toInt(), (it % 60).toInt())
            }
    }
}
