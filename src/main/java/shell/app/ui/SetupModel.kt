/*
 * Runs the phone's first setup as a state machine over Step, from the typed console code through
 * the computer's offer, the approval PIN, two hardware keys, the signed claim and its taps, to
 * writing and reading back the papers. Every public call first checks that the current step is the
 * one it belongs to; otherwise it changes nothing and returns that step. Key work is split in two:
 * runKey does the smart-card I/O for the current step and returns a KeyResult, and keyDone applies
 * that result only if the step has not moved on. Secrets are kept as CharArrays the model owns and
 * zeroes on replacement, in forget() and when input is refused. Failures become Step.Failed,
 * carrying the message, its argument and an optional step that retry() goes back to.
 */
package shell.app.ui

import com.yubico.yubikit.core.smartcard.SmartCardConnection
import java.security.GeneralSecurityException
import java.security.ProviderException
import java.security.SecureRandom
import shell.app.R
import shell.app.keys.DeviceKeys
import shell.app.keys.Joining
import shell.app.keys.OwnerSigner
import shell.app.net.FirstContact
import shell.app.net.FirstSetup
import shell.app.net.Network
import shell.app.nfc.KeySetup
import shell.app.nfc.PivPinRefused
import shell.app.nfc.PivPolicy
import shell.app.papers.PaperWrap
import shell.app.papers.Papers
import shell.app.session.SessionLink
import shell.app.setup.ApprovalPinStep
import shell.app.setup.SetupKeys
import shell.protocol.check.CheckError
import shell.protocol.check.isWeaker
import shell.protocol.codes.Codes
import shell.protocol.device.Approve
import shell.protocol.device.Refused
import shell.protocol.json.B64u
import shell.protocol.json.Hex
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.str

/**
 * First setup on the phone as a state machine over [Step]: each call acts only in the step it
 * belongs to, and returns the step the flow stands at afterwards.
 */
class SetupModel(private val keys: SetupKeys, private val stateHeld: () -> Boolean = { false },
                 private val lookup: String? = null) {

  // Builds the opening from stored state and applies it at once; step is still Starting here, so
  // begin always takes effect.
  constructor(keys: SetupKeys, joined: Boolean, kept: FirstSetup.Asked? = null, sent: Boolean = false,
              stateHeld: () -> Boolean = { false }, lookup: String? = null, pending: Boolean = false) :
    this(keys, stateHeld, lookup) {
    begin(Opening.of(keys, joined, kept, sent, pending))
  }

  sealed interface Step {
    data object Starting : Step
    data object Opening : Step
    data object Joined : Step
    data object Code : Step
    /** Asking the computer what is wanted for this code -- once per code. */
    data object Asking : Step
    data object Stopped : Step
    data object Phrase : Step
    /** The approval PIN, twice. */
    data object Pin : Step
    data object PinAgain : Step

    /**
     * index is the key slot, 0 or 1; nextKey uses 2 once both keys are seated, so the PIV PIN is
     * only checked again, and pivPin then goes to Confirm.
     */
    data class PivPin(val index: Int) : Step
    data object PivPinAgain : Step
    data object Confirm : Step

    /**
     * serial is set only when a key was found not fresh and reported its serial, which is what
     * lets resetKey offer ResetHold.
     */
    data class Hold(val index: Int, val serial: Long? = null) : Step

    data class Puk(val index: Int) : Step
    data class PukBack(val index: Int) : Step

    /**
     * at is the unblock sub-step; from is the step a finished unblock returns to, and
     * keyIndex(from) picks the key to unblock.
     */
    data class Unblock(val at: PivUnblock.At, val from: Step) : Step

    data class ResetHold(val index: Int, val serial: Long) : Step

    /**
     * Shows the first offer's version and boxes for approval before anything is signed.
     */
    data class Card(val version: Long, val boxes: List<String>) : Step

    data object Refreshing : Step

    data object Signing : Step
    data class Tap(val index: Int) : Step

    data object Again : Step
    data object AgainSigning : Step
    data object AgainTap : Step

    data object Sending : Step
    data object SendingAgain : Step
    data object Resuming : Step

    /** [retry] is the step a retry goes back to, [abandon] the proof offered when giving up. */
    data class Failed(val words: Int, val arg: String?, val retry: Step?,
                      val reset: Boolean = false, val startOver: Boolean = false,
                      val abandon: FirstSetup.Proof? = null) : Step

    /** Starting over with a new code; [from] is where going back returns to. */
    data class NewCode(val from: Step) : Step

    data object ResumePin : Step

    data object Resume : Step

    data class SheetAPin(val index: Int) : Step
    data class SheetAHold(val index: Int) : Step

    data object PaperB : Step
    data object PaperBBack : Step
    data object Done : Step
  }

  var step: Step = Step.Starting
    private set

  // Set when the opening says joined and again after a claim is answered; while held() is true,
  // starting over and abandoning are refused, and failed() sends the flow back to ResumePin.
  private var pinned = false

  private fun held(): Boolean = pinned || stateHeld()

  val holdsState: Boolean get() = held()

  var code: String? = null
    private set
  var ip: String? = null
    private set
  var typedCode: String = ""
    private set
  var typedAddress: String = ""
    private set

  // The signed question from the computer; needsKeys stays true while it is null.
  var ask: Json? = null
    private set
  // The hex of the code's commitment and one-time part that ask belongs to, compared in typed() to
  // tell a new code from the same one.
  private var askedFor: String? = null

  var phrase: String? = null
    private set
  // The approval PIN, owned here from pin() or againPin() until forgetPin() zeroes it; callers get
  // only copies through takePin().
  private var pin: CharArray? = null
  // The lambda reads the field each time, so unblocking sees whichever approval PIN is held when
  // it runs, not the one held at construction.
  private val unblocking = PivUnblock { pin }
  private var pivPin: CharArray? = null
  private var ready: KeySetup.Ready? = null
  var prepared: FirstSetup.Prepared? = null
    private set
  var tapNames: List<String> = emptyList()
    private set
  // Taps collected in index order; prepared() clears them and tapped() appends one per Tap step.
  private val gotTaps = mutableListOf<Json>()
  private var papers: Papers? = null
  // The slots that ended with Sheet A on them, as reported by keys.sheetAOn() when finish
  // succeeds; doneLines reads only this list and sheetBLost.
  private var sheetAOnKeys: List<Int> = emptyList()
  private var sheetBLost = false
  // Caches keys.sheetAOn() across repeated finish attempts so a retry reports the same slots;
  // papersFrom resets it for a new set of papers.
  private var endOn: List<Int>? = null

  private var again: FirstSetup.Again? = null
  private var againTap: Json? = null

  private var resumePin: CharArray? = null

  // Set once this model has prepared a claim; answered and opened then take papers straight from
  // the keys store when none are held yet.
  private var sealedHere = false

  var offered: FirstSetup.Offered? = null
    private set

  var note: Int? = null
    private set
  var noteArg: String? = null
    private set

  val needsKeys: Boolean get() = ask == null
  val taps: List<Json> get() = gotTaps.toList()

  /** How a model starts: whether it joined, the question kept from earlier, and the first step. */
  class Opening private constructor(val joined: Boolean, val kept: FirstSetup.Asked?, val step: Step) {
    companion object {
      fun of(keys: SetupKeys, joined: Boolean, kept: FirstSetup.Asked?, sent: Boolean,
             pending: Boolean): Opening =
        Opening(joined, kept, first(keys, joined, kept, sent, pending))

      /**
       * Used when even building the opening threw; the failure has no retry step.
       */
      fun failed(e: Throwable): Opening {
        val (words, arg) = SetupModel.words(e)
        return Opening(false, null, Step.Failed(words, arg, retry = null))
      }

      /**
       * The order matters: recoverPuk runs first, a joined phone resumes or shows Joined, a sent
       * claim resumes, and only then are leftovers judged. Example: not joined, not sent, nothing
       * kept but pending true gives abandon() and a reinstall failure with reset set; the same
       * with nothing left over gives Code. Any exception becomes a Failed step without retry.
       */
      private fun first(keys: SetupKeys, joined: Boolean, kept: FirstSetup.Asked?, sent: Boolean,
                        pending: Boolean): Step {
        try {
          keys.recoverPuk()
          if (joined) return if (keys.papersHeld()) Step.Resume else Step.Joined
          if (sent) return Step.Resume
          // leftovers of an earlier setup with nothing to continue from: clear them
          if (kept == null && (pending || keys.papersHeld() || keys.hw().items.isNotEmpty())) {
            keys.abandon()
            return Step.Failed(R.string.setup_reinstall, null, null, reset = true)
          }
          if (kept == null) return Step.Code
          // A kept question means the claim was never sent, so papers written for it are dropped
          // before continuing from Stopped.
          if (keys.papersHeld()) keys.dropUnsentPapers()
          return Step.Stopped
        } catch (e: Exception) {
          val (words, arg) = SetupModel.words(e)
          return Step.Failed(words, arg, retry = null)
        }
      }
    }
  }

  // Only the first call from Starting has any effect. A kept question also fills the typed fields
  // and askedFor, so the same code is not asked about again.
  fun begin(opening: Opening): Step {
    if (step != Step.Starting) return step
    pinned = opening.joined
    opening.kept?.let {
      code = it.code
      ip = it.ip
      typedCode = it.code
      typedAddress = it.ip
      ask = it.ask
      askedFor = codeBytes(it.code)
    }
    return go(opening.step)
  }

  // Every transition sets the note and its argument together, so a step entered without a note
  // clears the one shown before.
  private fun go(s: Step, note: Int? = null, arg: String? = null): Step {
    step = s
    this.note = note
    noteArg = arg
    return s
  }

  // Checks the code before the address and stays at Code with a note on either fault. Example:
  // typing the same code with a new address keeps ask, while a different code clears it so the
  // computer is asked again.
  fun typed(text: String, address: String): Step {
    if (step != Step.Code) return step
    typedCode = text
    typedAddress = address
    val read = CodeModel.console(text) as? CodeModel.Console ?: return go(Step.Code, R.string.code_bad)
    val publicIp = when (val parsed = FirstContact.address(address)) {
      is FirstContact.Typed.Public -> parsed.ip
      FirstContact.Typed.NotPublic -> return go(Step.Code, R.string.setup_address_bad)
      FirstContact.Typed.OtherPort -> return go(Step.Code, R.string.setup_address_port)
    }
    // the computer is asked once per code: a new code asks again
    val codeDraws = codeBytes(read.code)
    if (codeDraws != askedFor) { ask = null; askedFor = codeDraws }
    this.code = read.code
    this.ip = publicIp
    return go(Step.Asking)
  }

  // From Stopped the code is already kept, so only the address can change before asking again.
  fun cont(address: String): Step {
    if (step != Step.Stopped) return step
    typedAddress = address
    return when (val parsed = FirstContact.address(address)) {
      is FirstContact.Typed.Public -> { ip = parsed.ip; go(Step.Asking) }
      FirstContact.Typed.NotPublic -> go(Step.Stopped, R.string.setup_address_bad)
      FirstContact.Typed.OtherPort -> go(Step.Stopped, R.string.setup_address_port)
    }
  }

  // Not guarded by step: it stores the signed question whenever it arrives.
  fun asked(signed: Json) { ask = signed }

  // phrased true skips the device phrase and goes straight to the approval PIN.
  fun offered(o: FirstSetup.Offered, phrased: Boolean = false): Step {
    if (step != Step.Asking) return step
    offered = o
    return go(if (phrased) Step.Pin else Step.Phrase)
  }

  fun phrase(text: String): Step {
    if (step != Step.Phrase) return step
    if (!DevicePhrase.ok(text)) return go(Step.Phrase, R.string.setup_phrase_bad)
    phrase = text
    return go(Step.Pin)
  }

  // Takes ownership of the array; an earlier PIN is zeroed first, and the array is zeroed at once
  // if this is not the Pin step.
  fun pin(first: CharArray): Step {
    if (step != Step.Pin) { first.fill('\u0000'); return step }
    forgetPin()
    pin = first
    return go(Step.PinAgain)
  }

  // Approve.pinOk is applied here to the first entry, so a weak PIN is refused only after it has
  // been typed twice; any mismatch drops both entries.
  fun pinAgain(again: CharArray): Step {
    if (step != Step.PinAgain) { again.fill('\u0000'); return step }
    val typed = this.pin
    val same = typed != null && Approve.pinOk(typed) && typed.contentEquals(again)
    again.fill('\u0000')
    if (!same) { forgetPin(); return go(Step.Pin, R.string.setup_pins_differ) }
    return nextKey()
  }

  /** The next key slot still to set up, or the card once both are. */
  private fun nextKey(): Step {
    val seated = keys.hw().items.size
    if (seated < 2) {
      // Example: with one key seated and pukLost naming "key-2", the flow asks for slot 1's PIV
      // PIN with the note argument "2".
      if (keys.pukLost() == NAMES[seated]) {
        val note = R.string.setup_puk_lost
        return go(Step.PivPin(seated), note, (seated + 1).toString())
      }
      return go(Step.PivPin(seated))
    }
    // With both keys seated, a PIV PIN taken with a different approval PIN has to be confirmed
    // again before the card.
    if (!pivProven()) return go(Step.PivPin(seated))
    return card()
  }

  private fun card(): Step {
    // Reaching the card without an offer is reported as a refusal with the argument "offer" and no
    // retry.
    val offered = this@SetupModel.offered ?: return go(Step.Failed(
      R.string.refused, "offer", retry = null))
    return go(Step.Card(offered.first.version, offered.first.boxes))
  }

  /** Whether the approval PIN still matches the one the PIV PIN was last taken with. */
  private fun pivProven(): Boolean {
    // SamePin.check is taken to throw on a mismatch; any exception counts as not proven.
    val typed = pin ?: return false
    val checked = pivCheckedFor ?: return false
    return runCatching { checked.check(typed) }.isSuccess
  }

  // A SamePin built from the approval PIN held when the PIV PIN was last accepted by a key;
  // pivTaken clears the previous one before replacing it.
  private var pivCheckedFor: PivPolicy.SamePin? = null

  // Called after a key is set up or a PIV PIN is confirmed on a key, so pivProven later compares
  // against the approval PIN used then.
  private fun pivTaken() {
    pivCheckedFor?.clear()
    pivCheckedFor = pin?.let { PivPolicy.SamePin(it, SecureRandom()) }
  }

  // True when the PIV PIN typed now is checked against a key rather than chosen: always for slot
  // 2, otherwise when keys.pinToConfirm() says so.
  val confirming: Boolean get() {
    val slot = step as? Step.PivPin ?: return false
    return slot.index >= 2 || keys.pinToConfirm()
  }

  // PivPolicy.checkPin compares the typed PIV PIN with the approval PIN, and a Refused is shown
  // through pivWords. Slot 0 asks twice, slots 0 and 1 with nothing to confirm go straight to
  // Hold, and the rest go to Confirm.
  fun pivPin(typed: CharArray): Step {
    val here = step
    val approvalPin = pin
    if (here !is Step.PivPin || approvalPin == null) { typed.fill('\u0000'); return step }
    try {
      PivPolicy.checkPin(typed, approvalPin)
    } catch (refused: Refused) {
      typed.fill('\u0000')
      return go(here, pivWords(refused.why))
    }
    forgetPivPin()
    pivPin = typed
    return go(when {
      here.index == 0 -> Step.PivPinAgain
      here.index < 2 && !keys.pinToConfirm() -> Step.Hold(here.index)
      else -> Step.Confirm
    })
  }

  // Only slot 0 reaches here; a mismatch drops the first entry and asks for slot 0 again.
  fun pivPinAgain(again: CharArray): Step {
    if (step != Step.PivPinAgain) { again.fill('\u0000'); return step }
    val typed = pivPin
    val same = typed != null && typed.contentEquals(again)
    again.fill('\u0000')
    if (!same) { forgetPivPin(); return go(Step.PivPin(0), R.string.setup_piv_differ) }
    return go(Step.Hold(0))
  }

  // Carries a key outcome from runKey to keyDone; each result records its slot or step so a late
  // result can be recognised and dropped.
  sealed interface KeyResult {
    class SetUp(val index: Int, val ready: KeySetup.Ready) : KeyResult
    data object Confirmed : KeyResult
    class SheetAOn(val index: Int) : KeyResult
    class Unblocked(val from: Step) : KeyResult
    class Failed(val at: Step, val e: Exception) : KeyResult
  }

  /** Does the current step's work on a connected key; the result goes to [keyDone]. */
  fun runKey(connection: SmartCardConnection): KeyResult {
    val at = step
    if (at is Step.Unblock) {
      return try {
        if (at.at != PivUnblock.At.HOLD) throw Refused("step")
        unblocking.run { puk, pin ->
          keys.unblockKey(connection, keyIndex(at.from), puk, pin)
        }
        KeyResult.Unblocked(at.from)
      } catch (e: Exception) { KeyResult.Failed(at, e) }
    }
    val pivIn = pivPin ?: return KeyResult.Failed(at, Refused("piv-pin"))
    try {
      if (at == Step.Confirm) {
        keys.confirmPin(connection, pivIn.copyOf())
        return KeyResult.Confirmed
      }
      if (at is Step.Hold || at is Step.ResetHold) {
        val slot = keyIndex(at)
        val pinIn = pin ?: throw Refused("approval-pin")
        val approvalPin = pinIn.copyOf()
        try {
          val ready = if (at is Step.ResetHold) {
            keys.setUpAfterReset(connection, NAMES[slot], at.serial, pivIn.copyOf(), approvalPin)
          } else {
            keys.setUpKey(connection, NAMES[slot], pivIn.copyOf(), approvalPin)
          }
          return KeyResult.SetUp(slot, ready)
        } finally {
          approvalPin.fill('\u0000')
        }
      }
      if (at is Step.SheetAHold) {
        keys.putSheetA(connection, at.index, pivIn.copyOf())
        return KeyResult.SheetAOn(at.index)
      }
      return KeyResult.Failed(at, Refused("step"))
    } catch (e: Exception) { return KeyResult.Failed(at, e) }
  }

  fun keyDone(r: KeyResult): Step {
    return when (r) {
      is KeyResult.SetUp -> {
        // a result for a step no longer current is ignored
        val holding = step
        val slot = when (holding) {
          is Step.Hold -> holding.index
          is Step.ResetHold -> holding.index
          else -> null
        }
        // The slot must match the Hold or ResetHold still showing; otherwise the step is returned
        // unchanged.
        if (slot != r.index) step else {
          // The PUK shown next comes from ready, which pukBack clears once the PUK has been read
          // back.
          pivTaken()
          forgetPivPin()
          ready = r.ready
          go(Step.Puk(r.index))
        }
      }
      KeyResult.Confirmed -> {
        if (step != Step.Confirm) step else {
          pivTaken()
          val seated = keys.hw().items.size
          // With fewer than two keys, the confirmed PIV PIN is kept for the next Hold; with both
          // seated it is dropped before the card.
          if (seated < 2) go(Step.Hold(seated)) else {
            forgetPivPin()
            card()
          }
        }
      }
      is KeyResult.SheetAOn -> {
        if (step != Step.SheetAHold(r.index)) step else sheetANext(r.index, false)
      }
      is KeyResult.Unblocked -> {
        if (step != Step.Unblock(PivUnblock.At.HOLD, r.from)) step else {
          forgetPivPin()
          // The PIN set during unblocking becomes the PIV PIN held for the step the unblock
          // returns to.
          pivPin = unblocking.unblocked()
          go(r.from, R.string.piv_unblocked)
        }
      }
      is KeyResult.Failed -> {
        if (step != r.at) step else {
          val e = r.e
          val failed = e as? Refused
          val why = failed?.why
          val triesLeft = (e as? PivPinRefused)?.triesLeft?.toString()
          // For unblocking, PivUnblock decides the sub-step to go back to; when there is none,
          // every secret is dropped and the failure has no retry.
          if (r.at is Step.Unblock) {
            val refusal = unblocking.refused(e, R.string.setup_key_failed)
            val again = refusal.at
            if (again == null) {
              forget()
              return go(Step.Failed(refusal.words, refusal.arg, retry = null))
            }
            return go(r.at.copy(at = again), refusal.words, refusal.arg)
          }
          when {
            why == "piv-pin-blocked" -> {
              forgetPivPin(); go(Step.Unblock(PivUnblock.At.BLOCKED, r.at))
            }
            // A PIV PIN the key rejects sends the flow back to typing it for the same slot; for
            // Confirm the slot is the seated count. triesLeft is shown only when the key reported
            // it.
            why == "piv-pin-differs" && (r.at == Step.Confirm || r.at is Step.Hold ||
              r.at is Step.ResetHold) -> {
              forgetPivPin()
              val slot = if (r.at == Step.Confirm) keys.hw().items.size else keyIndex(r.at)
              go(Step.PivPin(slot),
                if (triesLeft == null) R.string.setup_piv_not_key1
                else R.string.setup_piv_not_key1_tries, triesLeft)
            }
            r.at is Step.Hold && e is SetupKeys.Listed ->
              go(Step.Hold(r.at.index), R.string.setup_key_listed, (e.index + 1).toString())
            r.at is Step.Hold && e is KeySetup.NotFresh -> {
              // with a serial the key can be offered for a reset
              val serial = e.serial
              if (serial == null) {
                go(Step.Hold(r.at.index), R.string.key_not_fresh_no_serial, why)
              } else {
                go(Step.Hold(r.at.index, serial), R.string.key_not_fresh, why)
              }
            }
            r.at is Step.ResetHold && why == "key-other" -> go(r.at,
              R.string.reset_in_place_other, r.at.serial.toString())
            r.at is Step.ResetHold && why == "key-registered" -> go(r.at,
              R.string.setup_reset_listed)
            // Refusals listed in KeySetup.SET_UP_BEFORE stay on ResetHold with the refusal shown
            // as the argument.
            r.at is Step.ResetHold && why in KeySetup.SET_UP_BEFORE ->
              go(r.at, R.string.reset_key_not_taken, why)
            // A Sheet A slot whose management key is lost is skipped and noted, and the flow moves
            // to the next slot.
            r.at is Step.SheetAHold && e is SetupKeys.ManagementLost ->
              sheetANext(r.at.index, true)
            why == "sheet-a-pin" && r.at is Step.SheetAHold -> {
              forgetPivPin()
              go(Step.SheetAPin(r.at.index),
                if (triesLeft == null) R.string.setup_sheet_a_pin_wrong
                else R.string.setup_sheet_a_pin_wrong_tries, triesLeft)
            }
            // A software-backed key ends the setup outright, with every secret dropped.
            why == "papers-key-software" -> {
              forget(); go(Step.Failed(R.string.setup_software_key, null, retry = null))
            }
            e is PaperWrap.Keystore -> go(r.at, R.string.setup_keystore, e.kind)
            else -> go(r.at, R.string.setup_key_failed, why ?: e.javaClass.simpleName)
          }
        }
      }
    }
  }

  /** Moves on from the Sheet A slot at [index]: to the next unread one, or past Sheet A. */
  private fun sheetANext(index: Int, lost: Boolean): Step {
    // When the slot was lost, the note and its 1-based slot number are passed on to whichever step
    // comes next.
    val note = if (lost) R.string.setup_sheet_a_key_lost else null
    val arg = if (lost) (index + 1).toString() else null
    // Example: after slot 0, toWrite(1) finds slot 1 unread and the flow moves to SheetAHold(1);
    // when none is left, sheetAKept is recorded and Sheet A is over.
    val next = try {
      toWrite(index + 1)
    } catch (keystore: PaperWrap.Keystore) {
      // A keystore failure stays on the current step with the note, so the same slot can be tried
      // again.
      return go(step, R.string.setup_keystore, keystore.kind)
    }
    if (next != null) return go(Step.SheetAHold(next), note, arg)
    try { keys.sheetAKept() } catch (refused: Refused) {
      return go(step, R.string.setup_key_failed, refused.why)
    }
    forgetPivPin()
    return afterSheetA(note, arg)
  }

  private fun afterSheetA(note: Int? = null, arg: String? = null): Step {
    // With Sheet B lost there is nothing to write down, so the flow finishes at once; only a
    // keystore failure can be retried, through ResumePin.
    if (papers?.sheetBLost == true) {
      return finish { words, failedArg ->
        if (words == R.string.setup_keystore) go(Step.Failed(words, failedArg, Step.ResumePin))
        else go(Step.Failed(R.string.refused, failedArg, retry = null))
      }
    }
    return go(Step.PaperB, note, arg)
  }

  // The order is fixed: the Sheet A slots are read, then papersRead and claimed are recorded, and
  // papers are dropped only after all of them succeed. The failed callback picks the step a
  // failure lands on, given the message and argument.
  private fun finish(failed: (Int, String?) -> Step): Step {
    return try {
      val onKeys = endOn ?: keys.sheetAOn().also { endOn = it }
      sheetAOnKeys = onKeys
      sheetBLost = papers?.sheetBLost == true
      keys.papersRead()
      keys.claimed()
      papers = null
      go(Step.Done)
    } catch (keystore: PaperWrap.Keystore) {
      failed(R.string.setup_keystore, keystore.kind)
    } catch (refused: Refused) {
      failed(R.string.setup_key_failed, refused.why)
    } catch (e: Exception) {
      failed(R.string.setup_key_failed, e.javaClass.simpleName)
    }
  }

  fun resetKey(): Step {
    val held = step as? Step.Hold ?: return step
    // Only a Hold that carries a serial can go to ResetHold.
    val serial = held.serial ?: return step
    return go(Step.ResetHold(held.index, serial))
  }

  fun resetBack(): Step {
    val held = step as? Step.ResetHold ?: return step
    return go(Step.Hold(held.index))
  }

  fun unblock(): Step {
    val at = step as? Step.Unblock ?: return step
    if (at.at != PivUnblock.At.BLOCKED) return step
    return go(at.copy(at = PivUnblock.At.PUK))
  }

  // PivUnblock checks the PUK and names the next sub-step and message; the model only copies them
  // into the step.
  fun unblockPuk(typed: CharArray): Step {
    val at = step as? Step.Unblock
    if (at == null || at.at != PivUnblock.At.PUK) { typed.fill('\u0000'); return step }
    val accepted = unblocking.puk(typed)
    return go(at.copy(at = accepted.at), accepted.words)
  }

  fun unblockNewPin(typed: CharArray): Step {
    val at = step as? Step.Unblock
    if (at == null ||
        (at.at != PivUnblock.At.PIN && at.at != PivUnblock.At.PIN_AGAIN)) {
      typed.fill('\u0000'); return step
    }
    val accepted = unblocking.pin(at.at, typed)
    return go(at.copy(at = accepted.at), accepted.words)
  }

  val firmware: String? get() = ready?.firmware?.toString()

  // The key layer shows the PUK as a CharArray; the caller owns what is returned.
  fun puk(): CharArray? = ready?.puk?.show()
  fun pukShown() = (step as? Step.Puk)?.let { go(Step.PukBack(it.index)) } ?: step
  // A mismatch goes back to showing the PUK. On a match ready is cleared first, then the slot's
  // PUK is recorded as read, and a failure there goes through failed(). nextKey then picks the
  // next slot or the card.
  fun pukBack(typed: CharArray): Step {
    val at = step
    val ready = this.ready
    if (at !is Step.PukBack || ready == null) { typed.fill('\u0000'); return step }
    try { ready.puk.readBack(typed) } catch (refused: Refused) {
      return go(Step.Puk(at.index), R.string.setup_puk_differs)
    }
    this.ready = null
    try { keys.pukRead(NAMES[at.index]) } catch (e: Exception) { return failed(e) }
    return nextKey()
  }

  // A lookup that FirstSetup.lookupFits rejects ends the setup with every secret dropped, before
  // the offer is refreshed.
  fun approveCard(): Step {
    if (step !is Step.Card) return step
    val lookup = this.lookup
    if (lookup != null && !FirstSetup.lookupFits(lookup)) {
      forget()
      return go(Step.Failed(R.string.setup_lookup_bad, lookup, retry = null))
    }
    return go(Step.Refreshing)
  }

  // The refreshed offer replaces the one shown on the card, and signing uses it.
  fun refreshed(o: FirstSetup.Offered): Step {
    if (step != Step.Refreshing) return step
    offered = o
    return go(Step.Signing)
  }

  /** A copy of the approval PIN, or null when none is held. */
  fun takePin(): CharArray? {
    val held = pin ?: return null
    return held.copyOf()
  }

  // Signing no longer needs the approval PIN, so it is zeroed. Example: two taps go Tap(0),
  // Tap(1), then Sending.
  fun prepared(p: FirstSetup.Prepared, names: List<String>): Step {
    if (step != Step.Signing) return step
    require(names.size == p.taps.size) { "a name for every touch" }
    forgetPin()
    sealedHere = true
    prepared = p
    tapNames = names
    gotTaps.clear()
    return go(Step.Tap(0))
  }

  /** The name of the enrolled key behind a single allowed credential, if there is one. */
  fun nameOf(allow: List<ByteArray>): String? {
    val id = allow.singleOrNull() ?: return null
    return keys.hw().items.firstOrNull { it["fido"]["cred"].str == B64u.encode(id) }
      ?.get("name").str
  }

  // Returns what to show for a touch only while that touch is the current step; a repeated
  // approval has a single touch at index 0.
  fun tapAsked(index: Int): FirstSetup.Prepared.Asked? = when {
    step == Step.Tap(index) -> prepared?.taps?.getOrNull(index)
    step == Step.AgainTap && index == 0 -> again?.tap
    else -> null
  }

  // The one AgainTap touch is stored separately from gotTaps, and againSent pairs it with its
  // request.
  fun tapped(index: Int, tap: Json): Step {
    if (step == Step.AgainTap && index == 0) {
      againTap = tap
      return go(Step.SendingAgain)
    }
    if (step != Step.Tap(index)) return step
    gotTaps += tap
    val next = index + 1
    return go(if (next < tapNames.size) Step.Tap(next) else Step.Sending)
  }

  // The step stays where it is and only the note changes, so the touch can be tried again.
  fun tapFailed(index: Int, words: Int, arg: String?) =
    if (step == Step.Tap(index) || step == Step.AgainTap && index == 0) go(step, words, arg) else step

  // Unlike the first PIN, the PIN for a repeated approval is typed once and checked with
  // Approve.pinOk straight away.
  fun againPin(typed: CharArray): Step {
    if (step != Step.Again || !Approve.pinOk(typed)) { typed.fill('\u0000'); return step }
    forgetPin()
    this.pin = typed
    return go(Step.AgainSigning)
  }

  fun againMade(a: FirstSetup.Again, name: String): Step {
    if (step != Step.AgainSigning) return step
    forgetPin()
    again = a
    againTap = null
    tapNames = listOf(name)
    return go(Step.AgainTap)
  }

  // Null until both the repeated request and its touch exist.
  val againSent: Pair<FirstSetup.Again, Json>? get() {
    val a = again ?: return null
    val tap = againTap ?: return null
    return a to tap
  }

  // A claim that was answered drops every secret and holds state from then on. Papers come
  // straight from the keys store only when this model sealed the claim and none are held yet;
  // otherwise the resume PIN is asked for to open a session.
  fun answered(fill: Papers.Fill?): Step {
    if (step != Step.Sending && step != Step.SendingAgain && step != Step.Resuming) return step
    forget()
    pinned = true
    val onShelf = sealedHere && !keys.papersHeld()
    return if (onShelf) papersFrom(keys.papers(), fill) else go(Step.ResumePin)
  }

  // With state held, the resume PIN is needed to open a session; otherwise the claim is resumed
  // directly.
  fun resume() = if (step == Step.Resume) go(if (held())
    Step.ResumePin else Step.Resuming) else step

  val startsOver: Boolean get() {
    val at = step
    return !held() && (at == Step.Resume || at is Step.Failed && at.startOver)
  }

  // The step being left is kept in NewCode so startOverBack can return to it.
  fun startOver(): Step = if (startsOver) go(Step.NewCode(step)) else step

  fun startOverBack(): Step {
    val at = step as? Step.NewCode ?: return step
    return go(at.from)
  }

  /** What giving up from the current step may report; null when it may not be given up. */
  val proof: FirstSetup.Proof? get() {
    // Nothing can be given up while state is held.
    if (held()) return null
    val at = step
    return when {
      at == Step.Stopped -> FirstSetup.Proof.Unsent
      at is Step.NewCode -> FirstSetup.Proof.NewCode
      at is Step.Failed -> at.abandon
      else -> null
    }
  }

  // Only possible when proof is non-null; the keys store is abandoned and a failure to do so is
  // shown without retry.
  fun abandoned(): Step {
    if (proof == null) return step
    forget()
    return try {
      keys.abandon()
      go(Step.Failed(R.string.setup_reinstall, null, null, reset = true))
    } catch (e: Exception) {
      val (words, arg) = words(e)
      go(Step.Failed(words, arg, retry = null))
    }
  }

  // A PIN that passes Approve.pinOk replaces any earlier resume PIN, which is zeroed; a refused
  // one is zeroed at once.
  fun resumePin(typed: CharArray): Step = if (step == Step.ResumePin && Approve.pinOk(typed)) {
    resumePin?.fill('\u0000')
    resumePin = typed
    go(Step.Opening)
  } else {
    typed.fill('\u0000')
    step
  }

  /** Hands the resume PIN over once; the model keeps no copy. */
  fun takeResumePin(): CharArray? {
    val held = resumePin
    resumePin = null
    return held
  }

  // A refused session goes back to the resume PIN with the reason. Papers kept in memory are used
  // only once the session is live; otherwise they are resumed from the keys store. If Sheet A is
  // lost, only Sheet B is resumed. fill is called only when Sheet A still has to be written.
  fun opened(result: SessionLink.Opened, fill: () -> Papers.Fill?): Step {
    if (step != Step.Opening) return step
    if (result is SessionLink.Opened.Refused) {
      return go(Step.ResumePin, R.string.setup_resume_refused, result.why)
    }
    // the approval PIN counts as passed only when the session is live
    val approval = ApprovalPinStep { result is SessionLink.Opened.Live }
    val kept = this.papers ?: if (sealedHere && !keys.papersHeld()) keys.papers() else null
    if (kept != null && approval.passed()) return papersFrom(kept, fill())
    val resumed = try {
      keys.resumePapers(approval)
    } catch (refused: Refused) {
      if (!sheetALost(refused)) return failed(refused)
      try { keys.resumeSheetB(approval) } catch (e: Exception) { return failed(e) }
    } catch (e: Exception) {
      return failed(e)
    }
    return papersFrom(resumed, if (resumed.sheetAWaits) fill() else null)
  }

  private fun papersFrom(p: Papers, fill: Papers.Fill?): Step {
    papers = p
    // New papers mean the Sheet A slots have to be read again in finish.
    endOn = null
    if (!p.sheetAWaits) return afterSheetA()
    // Sheet A cannot be laid out without a fill, so this ends the setup without retry.
    if (fill == null) return go(Step.Failed(R.string.setup_lookup_missing, null, retry = null))
    try {
      p.layOut(fill)
    } catch (e: CheckError) {
      forget()
      val (words, arg) = words(e)
      return go(Step.Failed(words, arg, retry = null))
    }
    val first = try {
      toWrite(0)
    } catch (keystore: PaperWrap.Keystore) {
      forget()
      return go(Step.ResumePin, R.string.setup_keystore, keystore.kind)
    }
    if (first != null) return go(Step.SheetAPin(first))
    // Reached only when both slots are already read: toWrite(2) finds nothing, so this records
    // Sheet A as kept and moves past it.
    return sheetANext(1, false)
  }

  /** The first key slot from [from] on whose Sheet A copy has not been read. */
  private fun toWrite(from: Int): Int? = (from until 2).firstOrNull { !keys.sheetARead(it) }

  fun sheetAPin(typed: CharArray): Step {
    val at = step
    if (at !is Step.SheetAPin) { typed.fill('\u0000'); return step }
    // Only the form is checked here; the key itself judges the PIN in runKey, and a wrong one
    // comes back as "sheet-a-pin".
    if (!PivPolicy.pinForm(typed)) {
      typed.fill('\u0000')
      return go(at, R.string.setup_piv_bad)
    }
    forgetPivPin()
    pivPin = typed
    return go(Step.SheetAHold(at.index))
  }

  // The code is handed out only while Sheet B is being written down.
  fun sheetBCode(): CharArray? = if (step == Step.PaperB) papers?.sheetBCode() else null

  fun sheetBWritten(): Step = if (step == Step.PaperB) go(Step.PaperBBack) else step

  fun sheetBTyped(typed: CharArray): Step {
    val papers = this.papers
    if (step == Step.PaperBBack && papers != null) {
      try {
        papers.readBackB(typed)
      } catch (refused: Refused) {
        // A "sheet-b-check" refusal is shown as a typo, any other refusal as a different code;
        // both return to writing Sheet B.
        return go(Step.PaperB,
          if (refused.why == "sheet-b-check") R.string.setup_sheet_b_typo
          else R.string.setup_sheet_b_differs)
      }
      // A failure to finish stays on reading back Sheet B, showing the message.
      return finish { words, arg -> go(Step.PaperBBack, words, arg) }
    }
    typed.fill('\u0000')
    return step
  }

  // Example: sheetAOnKeys [1] gives the one-key line with argument "2"; an empty list gives the
  // Sheet A lost line; a lost Sheet B adds its own line.
  val doneLines: List<Pair<Int, String?>> get() {
    if (step != Step.Done) return emptyList()
    return listOfNotNull(
      when (sheetAOnKeys.size) {
        0 -> R.string.setup_sheet_a_lost to null
        2 -> R.string.setup_sheet_a_on_keys to null
        else -> R.string.setup_sheet_a_on_one_key to (sheetAOnKeys.first() + 1).toString()
      },
      if (sheetBLost) R.string.setup_sheet_b_lost to null else null)
  }

  // Checks run in order. Held state at a claim or end step drops secrets and asks for the resume
  // PIN, and an in-flight error during a claim is ignored. Claim steps go to claimFailed, and
  // other steps get a retry from the table below. Example: a network error while asking, with a
  // question already kept, retries from Stopped, otherwise from Code.
  fun failed(e: Throwable, agains: Int = 0): Step {
    val at = step
    val ended = at == Step.Stopped || at == Step.Resume || at is Step.Failed || at is Step.NewCode
    if (held() && (claimStep(at) || ended)) {
      forget()
      pinned = true
      return go(Step.ResumePin)
    }
    if (e is FirstSetup.InFlight && claimStep(at)) return step
    if (e is FirstSetup.InFlight && ended) {
      return go(Step.Failed(R.string.setup_unknown, e.why, Step.Resume))
    }
    if (claimStep(at)) return claimFailed(at, e, agains)
    val (words, arg) = words(e)
    val retry: Step? = when (at) {
      Step.Asking -> if (retries(e)) {
        if (keystore(e)) Step.Asking else if (ask != null) Step.Stopped else Step.Code
      } else null
      Step.Refreshing -> Step.Refreshing
      Step.Signing -> if (e is OwnerSigner.NotAuthenticated) Step.Pin
        else if (keystore(e)) Step.Refreshing else null
      Step.Opening -> if (retries(e)) Step.ResumePin else null
      else -> null
    }
    // With no retry every secret is dropped; a retry other than Refreshing drops only the approval
    // PIN, so a refresh can still sign without retyping it.
    if (retry == null) forget() else if (retry != Step.Refreshing) forgetPin()
    return go(Step.Failed(afterAsk(at, words), arg, retry))
  }

  /** Steps after which the claim may already have reached the computer. */
  private fun claimStep(s: Step): Boolean =
    s == Step.Sending || s == Step.SendingAgain || s == Step.Resuming || s == Step.AgainSigning

  // A first-approval refusal offers a repeated approval while agains is below 3, then offers only
  // resuming or starting over. Any other not-in-force refusal can be abandoned with its proof.
  // NotSent, or "not-asked" while sending, can be abandoned as unsent. Everything else keeps the
  // secrets and retries with starting over allowed.
  private fun claimFailed(s: Step, e: Throwable, agains: Int): Step {
    val (words, arg) = words(e)
    val firstApproval = e is FirstSetup.NotInForce && e.stage == FirstSetup.Stage.FIRST_APPROVAL
    if (firstApproval && agains < 3) {
      forget()
      return go(Step.Again, R.string.setup_again_words, (e as Refused).why)
    }
    if (firstApproval) {
      return go(Step.Failed(R.string.setup_again_spent, (e as Refused).why, Step.Resuming,
        startOver = true))
    }
    if (e is FirstSetup.NotInForce) {
      forget()
      return go(Step.Failed(R.string.setup_claim_refused, e.why, null,
        abandon = FirstSetup.Proof.ClaimRefused(e)))
    }
    val notAsked = s == Step.Sending && (e as? Refused)?.why == "not-asked"
    if (e !is FirstSetup.NotSent && !notAsked) {
      if (s == Step.Sending && (e as? Refused)?.why == "claim-kept") {
        return go(Step.Failed(R.string.setup_unknown, "claim-kept", Step.Resuming, startOver = true))
      }
      if (s == Step.AgainSigning && e is OwnerSigner.NotAuthenticated) {
        forgetPin()
        return go(Step.Failed(words, arg, Step.Again))
      }
      if (s == Step.AgainSigning) {
        return go(Step.Failed(afterAsk(s, words), arg, Step.AgainSigning, startOver = true))
      }
      if (e is FirstSetup.Unknown) {
        return go(Step.Failed(R.string.setup_unknown, e.why, Step.Resuming, startOver = true))
      }
      if (e is CheckError) {
        return go(Step.Failed(words, arg, Step.Resuming, startOver = true))
      }
      return go(Step.Failed(afterAsk(s, words), arg, s, startOver = true))
    }
    forget()
    return go(Step.Failed(R.string.refused, (e as Refused).why, null,
      abandon = FirstSetup.Proof.Unsent))
  }

  // Only a Failed step with a retry step moves; the note is cleared.
  fun retry(): Step {
    val retry = (step as? Step.Failed)?.retry ?: return step
    return go(retry)
  }

  private fun forgetPin() {
    pin?.fill('\u0000')
    pin = null
  }

  private fun forgetPivPin() {
    pivPin?.fill('\u0000')
    pivPin = null
  }

  // Steps without a key slot give 0.
  private fun keyIndex(s: Step): Int = when (s) {
    is Step.Hold -> s.index
    is Step.ResetHold -> s.index
    is Step.SheetAHold -> s.index
    else -> 0
  }

  // Zeroes every PIN, the held PUK and the unblocking state, and drops the prepared claim and its
  // taps. The step, the papers and pinned are left as they are.
  fun forget() {
    forgetPin(); forgetPivPin(); resumePin?.fill('\u0000'); resumePin = null
    unblocking.forget(); ready?.puk?.forget(); ready = null
    prepared = null; gotTaps.clear(); again = null; againTap = null
  }

  // Also drops the papers and what the keys store holds in memory, which ends the model's use.
  fun end() { forget(); papers = null; keys.forgetInMemory() }

  companion object {
    const val KEYS = 2
    /**
     * A slot's index into this list is the name the keys store uses for it; message arguments use
     * index + 1.
     */
    val NAMES = listOf("key-1", "key-2")

    fun pivWords(why: String): Int =
      if (why == "piv-pin-is-approval-pin") R.string.setup_piv_is_approval else R.string.setup_piv_bad

    /** The words to show for a failure, with their argument. */
    fun words(e: Throwable): Pair<Int, String?> = when {
      e is Joining.Enrolled -> R.string.setup_enrolled to null
      e is OwnerSigner.NotAuthenticated -> R.string.owner_not_authenticated to null
      e is DeviceKeys.NoSecureLock -> R.string.setup_no_lock to null
      e is DeviceKeys.SoftwareKey -> R.string.setup_software_key to null
      DeviceKeys.gone(e) -> R.string.key_gone to null
      e is PaperWrap.Keystore -> R.string.setup_keystore to e.kind
      keystore(e) -> R.string.setup_keystore to
        (listOfNotNull(e, e.cause).firstOrNull { keystoreClass(it) } ?: e).javaClass.simpleName
      e is CheckError -> R.string.refused to e.check
      e is Refused -> R.string.refused to e.why
      e is Network.NotRouted -> R.string.vpn_not_connected to null
      else -> R.string.setup_not_reached to e.javaClass.simpleName
    }

    /** Only asking can tell that the computer was not reached; later it is not known. */
    private fun afterAsk(s: Step, words: Int): Int =
      if (s != Step.Asking && words == R.string.setup_not_reached) R.string.setup_unknown else words

    /**
     * Authentication and gone-key errors never count as keystore failures, even when they are
     * security exceptions; otherwise the error or its direct cause is checked.
     */
    fun keystore(e: Throwable): Boolean {
      if (e is OwnerSigner.NotAuthenticated || DeviceKeys.gone(e)) return false
      return e is PaperWrap.Keystore || listOfNotNull(e, e.cause).any { keystoreClass(it) }
    }

    private fun keystoreClass(e: Throwable): Boolean =
      e is GeneralSecurityException || e is ProviderException

    fun sheetALost(e: Refused): Boolean =
      e.why == "sheet-a-lost" || e is PaperWrap.RecordDropped && e.name == "sheet-a"

    /**
     * Authentication and keystore errors always retry; otherwise check failures, refusals, an
     * already-enrolled phone, a software key and a gone key do not, and anything else does.
     */
    fun retries(e: Throwable): Boolean =
      e is OwnerSigner.NotAuthenticated || keystore(e) || e !is CheckError &&
        e !is Refused && e !is Joining.Enrolled && e !is DeviceKeys.SoftwareKey && !DeviceKeys.gone(e)

    /**
     * Only the commitment and one-time parts identify a code, so only they decide whether the
     * computer is asked again.
     */
    private fun codeBytes(code: String): String {
      val read = Codes.readConsoleCode(code)
      return Hex.encode(read.commitment + read.oneTime)
    }

    /**
     * A null keystore description gives the unread warning, a weaker one gives two warnings, and
     * anything else gives none.
     */
    fun notice(keystore: Json?): List<Int> = when {
      keystore == null -> listOf(R.string.weaker_unread)
      isWeaker(keystore) -> listOf(R.string.weaker_this_phone, R.string.weaker_restarts)
      else -> emptyList()
    }
  }
}
