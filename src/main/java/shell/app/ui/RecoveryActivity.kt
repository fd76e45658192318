/*
 * Runs key recovery as a screen driven by RecoveryModel's current step. draw() rebuilds the whole
 * view for that step, and go() draws it and then starts the background work the step needs. Each
 * result comes back on the main thread through onUi, is passed to the model, and the step the
 * model returns goes back into go. Card steps listen over NFC only while resumed, and server steps
 * start only after VPN consent. Waiting, listing and statement steps poll the server on a
 * one-minute tick, which is cancelled on pause and destroy.
 */
package shell.app.ui

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.text.DateFormat
import java.util.Date
import shell.app.R
import shell.app.Shell
import shell.app.ShellApp
import shell.app.keys.Joining
import shell.app.keys.KeyRecovery
import shell.app.keys.RecoveryWaits
import shell.app.net.FirstSetup
import shell.app.net.Tunnel
import shell.app.setup.SetupEntry
import shell.app.ui.RecoveryModel.KeyResult
import shell.app.ui.RecoveryModel.Step
import shell.protocol.device.Refused

/** Key recovery screen: reads the card over NFC and walks RecoveryModel's steps, with the server
 *  calls behind the VPN consent. */
class RecoveryActivity : SecureActivity() {

	/**
	 * Holds every view of the screen; show() empties and refills it, so each draw replaces the
	 * page instead of adding to it.
	 */
	private lateinit var body: LinearLayout
	/**
	 * Created lazily from filesDir, and shared by the model and by runSend.
	 */
	private val waits by lazy { RecoveryWaits(filesDir) }
	/** Background work handed to the model runs on the io executor and then keeps the follow going. */
	private val model by lazy {
		// The second argument is whether a "state" file exists in filesDir, checked once when the
		// model is first touched.
		val app = application as ShellApp
		RecoveryModel(
			waits,
			File(filesDir, "state").exists(),
			{ job -> Shell.io.execute { job(); app.keepFollow() } },
			Shell::now,
			Shell::forget,
			Shell::state
		)
	}
	/**
	 * Reader for the card; draw() turns it off, and only listen() turns it back on.
	 */
	private val nfc = KeyNfc(this)
	/**
	 * Bound to the main looper, so tick and draw always run on the UI thread.
	 */
	private val clock = Handler(Looper.getMainLooper())
	/**
	 * Set and cleared on the UI thread, so a second runSend while one send is in flight does
	 * nothing.
	 */
	private var sending = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		body = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setPadding(32, 16, 32, 16)
		}
		setSecureContent(ScrollView(this).apply { addView(body) })
		// A missing bundle leaves the flag false, so a fresh start asks for consent on resume.
		consentAsked = savedInstanceState?.getBoolean(CONSENT_ASKED) == true
		draw()
	}

	override fun onResume() {
		super.onResume()
		// Resuming restarts whatever the step was doing: the card listener for card steps, or the
		// consent-then-server path for server steps.
		when (val st = model.step) {
			// Steps that wait for the card.
			Step.Hold, Step.Survivor, Step.Sign, Step.CheckHold, is Step.NewKey, is Step.ResetKey -> listen()
			is Step.Unblock -> if (st.at == PivUnblock.At.HOLD) listen()
			// A consent asked before this resume is not asked again; the flag is cleared instead.
			else -> if (RecoveryModel.reachesServer(st)) {
				if (consentAsked) consentAsked = false else askThenGoOn()
			}
		}
	}

	private fun askThenGoOn() {
		// The return value of withVpnConsent is kept so the next onResume can tell that a consent
		// prompt was already raised.
		consentAsked = withVpnConsent(::vpnRefused, ::goOn)
	}

	/**
	 * On the intro, a refusal does nothing and the intro stays; an approval begins the flow. If
	 * the step has moved away from a server step, only a redraw is needed.
	 */
	override fun vpnConsentAnswered(allowed: Boolean) {
		if (model.step == Step.Intro) {
			if (allowed) go(model.begin())
			return
		}
		if (!RecoveryModel.reachesServer(model.step)) {
			draw()
			return
		}
		if (allowed) goOn() else vpnRefused()
	}

	private fun listen() {
		// nfc.on returns a failure when listening cannot start. Otherwise the callback receives
		// each card outcome, off the UI thread as the onUi hop suggests.
		val failure = nfc.on { outcome ->
			val before = model.step
			val result = outcome.fold(
				{ model.runKey(it) },
				{ KeyResult.Failed(before, it as? Exception ?: Exception(it)) }
			)
			// When the screen is destroyed, the bytes read or the new PUK are wiped instead of
			// being handed to the model.
			onUi({
				// Nobody is left to use what the key returned: wipe it.
				when (result) {
					is KeyResult.Read -> result.bytes.fill(0)
					is KeyResult.Set -> result.ready.puk.forget()
					else -> {}
				}
			}) { go(model.keyDone(result)) }
		}
		// The error is appended under the current views without a redraw, so the step's text stays
		// visible.
		failure?.let { body.addView(text(getString(R.string.recovery_key_failed, it.javaClass.simpleName))) }
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putBoolean(CONSENT_ASKED, consentAsked)
	}

	/** Starts the server work of the current step once the VPN consent is given. */
	internal fun goOn() {
		// Both a destroyed activity and the current step resolve here: the step is null once
		// destroyed.
		val st = model.step.takeUnless { isDestroyed } ?: return
		when (st) {
			Step.Sending -> runSend()
			is Step.Pending -> runFollow()
			is Step.Waiting, is Step.Listing, is Step.Statement -> {
				runFollow()
				// Removing before posting keeps a single tick queued, even if goOn runs twice for
				// the same step.
				clock.removeCallbacks(tick)
				clock.postDelayed(tick, MINUTE_MS)
			}
			else -> {}
		}
	}

	/**
	 * Redraws the step, then appends the VPN message and a retry button that raises consent again.
	 */
	internal fun vpnRefused() {
		if (isDestroyed) return
		draw()
		body.addView(text(R.string.vpn_not_connected))
		body.addView(button(R.string.try_again) { askThenGoOn() })
	}

	/** Redraws the countdown every minute and follows the server while waiting. */
	private val tick = object : Runnable {
		override fun run() {
			// For any other step the tick returns before re-posting, which ends the minute loop.
			if (isDestroyed) return
			when (val st = model.step) {
				is Step.Waiting -> {
					draw()
					// Once the wait's end time passes, every tick also follows the server until
					// the step changes.
					if (Shell.now() >= st.wait.ends) runFollow()
				}
				is Step.Listing, is Step.Statement -> runFollow()
				else -> return
			}
			clock.postDelayed(this, MINUTE_MS)
		}
	}

	override fun onPause() {
		// The card listener and the tick both stop here; onResume restarts whichever the current
		// step needs.
		nfc.off()
		clock.removeCallbacks(tick)
		super.onPause()
	}

	override fun onDestroy() {
		clock.removeCallbacks(tick)
		model.forget()
		super.onDestroy()
	}

	/**
	 * When the activity is gone, gone() runs instead of then(), letting callers wipe results that
	 * no screen will use.
	 */
	private fun onUi(gone: () -> Unit = {}, then: () -> Unit) = runOnUiThread { if (isDestroyed) gone() else then() }

	private fun show(vararg views: View) {
		body.removeAllViews()
		views.forEach(body::addView)
	}

	private fun text(s: CharSequence, size: Float = 16f): TextView = TextView(this).apply {
		text = s
		textSize = size
		setPadding(0, 12, 0, 12)
	}

	private fun text(words: Int, size: Float = 16f): TextView = text(getString(words), size)

	private fun button(label: Int, onClick: () -> Unit): Button = button(getString(label), onClick)

	private fun button(label: CharSequence, onClick: () -> Unit): Button = Button(this).apply {
		text = label
		setAllCaps(false)
		setOnClickListener { onClick() }
	}

	/**
	 * noteArg is formatted in only when both note and noteArg are set; with no note, the text is
	 * empty.
	 */
	private fun note(): TextView =
		text(model.note?.let { n -> model.noteArg?.let { getString(n, it) } ?: getString(n) } ?: "")

	/** Draws the new step and starts the work it needs. */
	private fun go(st: Step) {
		if (isDestroyed) return
		draw()
		when (st) {
			Step.Signing -> runSign()
			Step.Sending -> askThenGoOn()
			Step.Checking -> runCheck()
			Step.Registering -> runRegister()
			Step.Confirming -> runFollow()
			else -> if (st is Step.Waiting || st is Step.Listing || st is Step.Statement) {
				// A wait that has already ended follows at once instead of a minute later; the
				// tick is then re-posted either way.
				clock.removeCallbacks(tick); if (st is Step.Waiting && Shell.now() >= st.wait.ends) runFollow()
				clock.postDelayed(tick, MINUTE_MS)
			}
		}
	}

	/**
	 * The model is told first, then the screen closes.
	 */
	private fun leave() {
		model.leave()
		finish()
	}

	private fun draw() {
		// Drawing stops NFC first; card steps turn it back on through holding, listen or the HOLD
		// stage of Unblock.
		nfc.off()
		when (val st = model.step) {
			Step.Joined -> show(text(R.string.recovery_enrolled), button(android.R.string.ok) { finish() })
			Step.Intro -> show(
				text(R.string.recovery_title, 20f),
				text(R.string.recovery_words),
				button(R.string.recovery_begin) { withVpnConsent { go(model.begin()) } },
				button(android.R.string.cancel) { finish() }
			)
			Step.Pin -> show(
				text(R.string.recovery_pin_words),
				note(),
				pinPad(this, getString(R.string.setup_piv_pin), PinKind.PIV) { go(model.pin(it)) }
			)
			Step.NewPin -> show(
				text(R.string.recovery_new_pin),
				text(R.string.recovery_piv_pin_residual),
				note(),
				pinPad(this, getString(R.string.setup_piv_pin), PinKind.PIV) { go(model.pin(it)) }
			)
			Step.Hold -> { holding(R.string.recovery_hold) }
			Step.Survivor -> { holding(R.string.recovery_survivor) }
			is Step.NewKey -> {
				holding(R.string.recovery_new_key)
				// A new-key step that carries a serial also offers resetting that key in place.
				st.serial?.let { serial -> body.addView(button(getString(R.string.reset_in_place, serial.toString())) { go(model.resetKey()) }) }
			}
			is Step.ResetKey -> {
				show(text(getString(R.string.reset_in_place_hold, st.serial.toString()), 20f), note())
				listen()
				body.addView(button(android.R.string.cancel) { go(model.resetBack()) })
			}
			Step.Sign -> { holding(R.string.recovery_sign) }
			is Step.Unblock -> {
				show(*PivUnblock.views(
					this, st.at, note(),
					{ go(model.unblock()) },
					{ finish() },
					{ go(model.unblockPuk(it)) },
					{ go(model.unblockNewPin(it)) }
				).toTypedArray())
				// Index 0 places the residual-PIN note above the views returned by PivUnblock.
				if (st.at == PivUnblock.At.PIN) body.addView(text(R.string.recovery_piv_pin_residual), 0)
				if (st.at == PivUnblock.At.HOLD) listen()
			}
			Step.Signing -> show(text(R.string.recovery_signing))
			Step.Sending -> show(text(R.string.recovery_sending))
			is Step.Pending -> {
				show(
					*listOfNotNull(if (st.closed) text(R.string.recovery_path_closed, 20f) else null).toTypedArray(),
					text(st.check?.let { getString(R.string.recovery_answer_unchecked, it) } ?: getString(R.string.recovery_no_reply)),
					note(),
					button(R.string.try_again) { go(model.retry()) },
					button(R.string.recovery_give_up) { go(model.giveUpAsk()) },
					button(android.R.string.ok) { finish() }
				)
			}
			is Step.Waiting -> {
				val (days, hours, minutes) = RecoveryModel.left(st.wait, Shell.now())
				val until = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(Date(st.wait.ends))
				show(*listOfNotNull(
					text(R.string.recovery_waiting, 20f),
					text(getString(R.string.recovery_wait_ends, until)),
					text(getString(R.string.recovery_wait_left, days, hours, minutes), 20f),
					text(R.string.recovery_not_you),
					st.check?.let { text(getString(R.string.recovery_status_refused, it)) },
					if (st.followable) null else text(R.string.recovery_status_unfollowable),
					note(),
					if (model.checkable()) button(R.string.recovery_check) { go(model.checkWithKey()) }
					else null,
					button(android.R.string.ok) { finish() }
				).toTypedArray())
			}
			is Step.Listing -> {
				// The wait's end is compared with Shell.now(); with the 86400000 ms day below, a
				// wait ending at time T shows the give-up button from T plus 24 hours.
				val wait = st.wait
				// A day past the end of the wait, giving up is offered.
				val stuck = Shell.now() >= wait.ends + 86400000L
				show(*listOfNotNull(
					text(R.string.recovery_listing, 20f),
					text(st.check?.let { getString(R.string.recovery_listing_refused, it) } ?: getString(R.string.recovery_listing_silent)),
					note(),
					if (stuck) button(R.string.recovery_give_up) { go(model.giveUpAsk()) } else null,
					button(android.R.string.ok) { finish() }
				).toTypedArray())
			}
			Step.CheckPin -> show(
				text(R.string.recovery_check_words),
				note(),
				pinPad(this, getString(R.string.setup_piv_pin), PinKind.PIV) { go(model.pin(it)) },
				button(android.R.string.cancel) { go(model.checkBack()) }
			)
			Step.CheckHold -> { holding(R.string.recovery_hold); body.addView(button(android.R.string.cancel) { go(model.checkBack()) }) }
			Step.Checking -> show(text(R.string.recovery_checking))
			is Step.GiveUp -> show(
				text(st.words),
				button(R.string.recovery_give_up) { go(model.giveUp()) },
				button(android.R.string.cancel) { go(model.giveUpBack()) }
			)
			Step.GaveUp -> show(text(R.string.recovery_gave_up), button(android.R.string.ok) { finish() })
			is Step.Keys -> show(*listOfNotNull(
				text(R.string.recovery_keys, 20f),
				*st.names.mapIndexed { i, name ->
					button(getString(if (i in st.lost) R.string.recovery_key_lost else R.string.recovery_key_kept, name)) { go(model.lost(i)) }
				}.toTypedArray(),
				note(),
				button(if (st.lost.isEmpty()) R.string.recovery_keys_keep else R.string.recovery_keys_remove) {
					// go() alone only starts the tick for a statement step, so consent is
					// requested here to send the statement.
					go(model.keep())
					if (model.step is Step.Statement) askThenGoOn()
				},
				button(R.string.recovery_keys_new) {
					go(model.newKeys())
					if (model.step is Step.Statement) askThenGoOn()
				}
			).toTypedArray())
			Step.ShortWait -> show(
				text(R.string.recovery_short_wait),
				button(R.string.recovery_finish) { go(model.finishWithout()) }
			)
			is Step.Statement -> show(*listOfNotNull(
				text(st.check?.let { getString(R.string.recovery_statement_refused, it) } ?: getString(R.string.recovery_statement)),
				note(),
				button(R.string.try_again) { askThenGoOn() },
				button(android.R.string.ok) { finish() }
			).toTypedArray())
			is Step.Puk -> {
				// The PUK array is cleared right after its text is built; a null PUK shows empty
				// text.
				val puk = model.puk()
				val shown = text(puk?.let { String(it) } ?: "", 32f)
				puk?.fill('\u0000')
				show(
					text(R.string.recovery_puk_words),
					shown,
					note(),
					button(R.string.setup_puk_written) { go(model.pukShown()) }
				)
			}
			is Step.PukBack -> show(pinPad(this, getString(R.string.recovery_puk_back), PinKind.PUK) { go(model.pukBack(it)) })
			is Step.More -> show(
				text(getString(R.string.recovery_more, st.count)),
				button(R.string.recovery_another) { go(model.another()) },
				button(R.string.recovery_register) { go(model.register()) }
			)
			is Step.Review -> show(*listOfNotNull(
				text(R.string.recovery_review, 20f),
				text(getString(R.string.recovery_review_keeps, st.keeps.joinToString(", "))).takeIf { st.keeps.isNotEmpty() },
				text(getString(R.string.recovery_review_removes, st.removes.joinToString(", "))).takeIf { st.removes.isNotEmpty() },
				text(getString(R.string.recovery_review_adds, st.adds.joinToString(", "))).takeIf { st.adds.isNotEmpty() },
				button(R.string.recovery_review_approve) { go(model.approve()) }
			).toTypedArray())
			Step.Registering -> show(text(R.string.recovery_registering))
			Step.Confirming -> show(text(R.string.recovery_confirming))
			is Step.Done -> show(*buildList<View> {
				// DONE_WORDS becomes text views, with recovery_done drawn larger as the heading.
				val lines = RecoveryModel.DONE_WORDS.map { text(it, if (it == R.string.recovery_done) 20f else 16f) }
				// The counts go right under the heading line.
				addAll(lines.take(1))
				// A count line appears only when its count is above zero; with both at zero, the
				// heading is followed directly by the rest of the lines.
				if (st.added > 0) add(text(getString(R.string.recovery_done_keys, st.added)))
				if (st.removed > 0) add(text(getString(R.string.recovery_done_removed, st.removed)))
				addAll(lines.drop(1))
				add(button(android.R.string.ok) { finish() })
			}.toTypedArray())
			is Step.Failed -> buildList<View> {
				// st.arg, when present, fills the message's placeholder.
				val words = st.arg?.let { getString(st.words, it) } ?: getString(st.words)
				add(text(words))
				if (st.retry) {
					add(button(R.string.try_again) { go(model.retry()) })
					add(button(android.R.string.cancel) { leave() })
				} else if (st.words == R.string.recovery_wait_unreadable) {
					add(button(R.string.recovery_give_up) { go(model.giveUpAsk()) })
					add(button(android.R.string.ok) { leave() })
				} else add(button(android.R.string.ok) { leave() })
			}.let { show(*it.toTypedArray()) }
		}
	}

	/**
	 * Shared by every step that waits for the card: a large prompt, the note, then listening.
	 */
	private fun holding(words: Int) { show(text(words, 20f), note()); listen() }

	private fun runSign() {
		// A missing read becomes a signing failure Refused("sheet-a-gone"), so the model handles
		// it like any other failed signing. This job runs on Shell.asking and does not call
		// keepFollow.
		val read = model.takeRead() ?: return go(model.signed(Result.failure(Refused("sheet-a-gone"))))
		Shell.asking.execute {
			val got = runCatching {
				Joining(Shell.keys, { SetupEntry.held(filesDir) }, { OwnerPrompt.ask(this) })
					.recover(read, Build.MODEL, Shell.now()) { FirstSetup.clearLeftovers(filesDir); Tunnel.publicOf(Tunnel.key(filesDir, Shell.keys)) }
			}
			// If the screen died meanwhile, a successful result is cleared instead of being given
			// to the model.
			onUi({ got.getOrNull()?.clear() }) { go(model.signed(got)) }
		}
	}

	/** Result of the last withVpnConsent call, kept across recreation. */
	private var consentAsked = false

	/**
	 * Runs one follow step on the io executor. Success and failure each go to the model, and the
	 * step it returns is drawn.
	 */
	private fun runFollow() = Shell.io.execute {
		val outcome = runCatching { Shell.recoveryFollow().step() }
		(application as ShellApp).keepFollow()
		onUi {
			go(outcome.fold({ model.followed(it) }, { model.followFailed(it) }))
		}
	}

	private fun runSend() {
		if (sending) return
		sending = true
		// A request the model has made is sent; with none, the earlier request is sent again.
		val posted = model.takeMade()
		Shell.io.execute {
			val mine = runCatching {
				if (posted != null) KeyRecovery.send(posted, Shell.recoveryLink, waits, Shell.keys)
				else KeyRecovery.resend(Shell.recoveryLink, waits, Shell.keys)
			}
			(application as ShellApp).keepFollow()
			// The guard is cleared even when destroyed, but the model only hears the outcome while
			// the screen lives.
			runOnUiThread { sending = false; if (!isDestroyed) go(model.sent(mine)) }
		}
	}

	private fun runCheck() {
		// Same missing-read rule as runSign, reported as a failed check.
		val read = model.takeRead() ?: return go(model.checked(Result.failure(Refused("sheet-a-gone"))))
		Shell.io.execute {
			// The check uses the current round of Shell.keys and the current time.
			val outcome = runCatching { model.check(read, Shell.recoveryLink, Shell.keys.round, Shell.now()) }
			(application as ShellApp).keepFollow()
			onUi(then = { go(model.checked(outcome)) })
		}
	}

	private fun runRegister() {
		val read = model.takeRead() ?: return go(model.registered(Result.failure(Refused("sheet-a-gone"))))
		Shell.io.execute {
			// The model builds the registration and sends it through the "recovery.anchors" call.
			val outcome = runCatching { model.registration(read, Shell.now()) { Shell.call("recovery.anchors", it) } }
			(application as ShellApp).keepFollow()
			onUi(then = { go(model.registered(outcome)) })
		}
	}

	private companion object {
		/**
		 * Interval between ticks, in milliseconds.
		 */
		const val MINUTE_MS = 60_000L
		/**
		 * Bundle key under which consentAsked survives recreation.
		 */
		const val CONSENT_ASKED = "shell.app.recovery.consentAsked"
	}
}
