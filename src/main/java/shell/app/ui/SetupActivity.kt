/*
 * Shows whichever step the SetupModel held by the SetupFlow is on, and turns each button press,
 * typed value and NFC connection into a call on the flow; most of those calls go through go() with
 * the next step the model works out. The flow calls back through the Screen object, which is
 * attached in onCreate and detached in onDestroy: to prompt, to ask for VPN consent, to open a
 * session with a PIN, and to redraw. Each draw first stops NFC and clears the body, then builds
 * that step's views; steps that wait for a key or a tap start listening again. onResume starts
 * listening again for the same steps and onPause stops it, so NFC is on only while the activity is
 * in the foreground. The PUK and the sheet B code are turned into strings for display, and then
 * their char arrays are zeroed.
 */
package shell.app.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.fido.ctap.Ctap2Session
import shell.app.AppCopy
import shell.app.R
import shell.app.Shell
import shell.app.nfc.HardwareKey
import shell.app.session.SessionLink
import shell.protocol.device.Refused

/**
 * The setup screen: draws each step of the [SetupModel] and hands what the
 * user enters, and each NFC tap, to the [SetupFlow] from [Shell.setup].
 */
class SetupActivity : SecureActivity() {

    /**
     * Created on first use from Shell.setup(); model is a getter, so each read goes through
     * flow.model rather than a value kept at construction.
     */
    private val flow: SetupFlow by lazy { Shell.setup() }
    private val model: SetupModel get() = flow.model

    // How the flow reaches this activity; attached in onCreate, detached in onDestroy.
    private val screen = object : SetupFlow.Screen {
        override fun prompt() = OwnerPrompt.ask(this@SetupActivity)
        override fun consent(refused: () -> Unit, granted: () -> Unit) {
            this@SetupActivity.withVpnConsent(refused, granted) }
        // The PIN chars go to Shell.openSession inside Shell.ownerAct, and the outcome comes back
        // to the flow as a Result through done.
        override fun open(pin: CharArray, done: (Result<SessionLink.Opened>) -> Unit) =
            Shell.ownerAct(this@SetupActivity, { Shell.openSession(it, pin) }, done)
        // Lets the flow ask for a redraw after it changes the model's step.
        override fun draw() = this@SetupActivity.draw()
    }

    /**
     * Turned on by nfcOn and off by stopNfc; draw and onPause both switch it off.
     */
    private val nfc = KeyNfc(this)

    private lateinit var body: LinearLayout
    private lateinit var scroll: ScrollView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen stays on while this window is shown, which includes the waits for NFC taps.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes pixels, not dp.
            setPadding(32, 16, 32, 16)
        }
        // body is the single container that show() refills; the scroll view lets long steps
        // scroll.
        scroll = ScrollView(this).also { it.addView(body) }
        frame()
        // The content is set before the flow is attached, so any draw the flow makes through the
        // screen finds the body already in place.
        flow.attach(screen)
    }

    /** Redraw when the activity is brought forward again. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        draw()
    }

    /**
     * Detach the scroll view from any parent it still has and set it again as
     * the secure content.
     */
    private fun frame() {
        (scroll.parent as? ViewGroup)?.removeView(scroll)
        setSecureContent(scroll)
    }

    override fun onResume() {
        super.onResume()
        // onPause turned NFC off, so this starts listening again for the steps that wait on a key,
        // without rebuilding the views; the other steps leave NFC off.
        val s = model.step
        when {
            // A Tap step listens through listen(), which checks that the model asked for this key
            // index; AgainTap always listens for key 0.
            s is SetupModel.Step.Tap -> listen(s.index)
            s == SetupModel.Step.AgainTap -> listen(0)
            s == SetupModel.Step.Confirm || s is SetupModel.Step.Hold ||
                s is SetupModel.Step.ResetHold || s is SetupModel.Step.SheetAHold ||
                (s is SetupModel.Step.Unblock && s.at == PivUnblock.At.HOLD) -> listenKey()
        }
    }

    /**
     * The base activity's consent answer is forwarded to the flow unchanged.
     */
    override fun vpnConsentAnswered(allowed: Boolean) = flow.consentAnswered(allowed)

    override fun onPause() {
        // NFC goes off before the activity pauses, so no tap is handled while the activity is not
        // in the foreground.
        stopNfc()
        super.onPause()
    }

    override fun onDestroy() {
        // Pairs with the attach in onCreate.
        flow.detach(screen)
        super.onDestroy()
    }

    // -- presentation ------------------------------------------------------

    /** Show this screen's views in place of the last; the body is built fresh each time. */
    private fun show(vararg views: View) {
        // Views added later with body.addView, such as the start-over button, the reset button or
        // an NFC error, go after these.
        body.removeAllViews()
        views.forEach(body::addView)
    }

    private fun text(s: CharSequence, size: Float = 16f) = TextView(this).apply {
        text = s
        textSize = size
        setPadding(0, 12, 0, 12)
    }

    /**
     * Overload that takes a string resource id.
     */
    private fun text(words: Int, size: Float = 16f) = text(getString(words), size)

    private fun button(label: CharSequence, on: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false // keep the words as written
        setOnClickListener { on() }
    }

    private fun button(label: Int, on: () -> Unit) = button(getString(label), on)

    /**
     * The words for the note the model drafted, or blank when it has none; a
     * note whose argument must be interpolated, carrying one.
     */
    private fun note(): TextView {
        // The model holds the note's string id and its argument; the words are
        // looked up here, in the current locale.
        val words = model.note
        val argument = model.noteArg
        val noteText = if (words != null) {
            if (argument != null) {
                getString(words, argument) ?: getString(words)
            } else {
                getString(words)
            }
        } else {
            null
        }
        // A step with no note still gets an empty TextView in the note's place.
        return text(noteText ?: "")
    }

    /** A field kept out of suggestions, keyboard learning and autofill. */
    private fun field(hint: Int, initial: String?) =
        EditText(this).also {
            it.setHint(hint)
            // The visible-password variation shows the typed characters while keeping keyboards
            // from treating them as words.
            it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            it.imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            it.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            // Pre-fills what the model kept, so a redraw does not lose what was typed.
            initial?.let { s -> it.setText(s) }
        }

    /**
     * Show a secret, then wipe its chars in place. The [String] the view holds
     * cannot be wiped.
     */
    private fun shown(chars: CharArray?, size: Float): TextView =
        text(chars?.let { String(it) } ?: "", size).also { chars?.fill('\u0000') }

    /** Hand the next step to the flow. */
    private fun go(s: SetupModel.Step) = flow.go(s)

    private fun draw() {
        // Every draw starts with NFC off; only the branches that wait for a key turn it back on,
        // so a listener left from the previous step never gets a tap.
        stopNfc()
        when (val s = model.step) {
            SetupModel.Step.Starting -> show(text(R.string.setup_starting))
            SetupModel.Step.Joined -> show(
                text(R.string.setup_enrolled),
                button(android.R.string.ok) { finish() },
            )
            SetupModel.Step.Resume -> {
                // Consent is asked for first, and model.resume() is called only inside the consent
                // callback; the start-over button is then added below.
                show(
                    text(R.string.setup_resume_words),
                    button(R.string.setup_resume) { withVpnConsent { go(model.resume()) } },
                )
                startOverButton()
            }
            SetupModel.Step.ResumePin -> show(
                note(),
                pinPad(this, getString(R.string.setup_resume_pin), PinKind.APPROVAL) { go(model.resumePin(it)) },
            )
            SetupModel.Step.Opening -> show(text(R.string.opening))
            SetupModel.Step.Resuming -> show(text(R.string.setup_sending))
            SetupModel.Step.Code -> codeStep()
            SetupModel.Step.Stopped -> stoppedStep()
            // Both steps show the same waiting text.
            SetupModel.Step.Asking, SetupModel.Step.Refreshing -> show(text(R.string.setup_asking))
            SetupModel.Step.Phrase -> phraseStep()
            SetupModel.Step.Pin -> show(
                note(),
                pinPad(this, getString(R.string.setup_pin), PinKind.APPROVAL) { go(model.pin(it)) },
            )
            SetupModel.Step.PinAgain -> show(
                pinPad(this, getString(R.string.setup_pin_again), PinKind.APPROVAL) {
                    go(model.pinAgain(it))
                },
            )
            is SetupModel.Step.PivPin -> {
                // Confirming takes precedence over the index: with confirming set, any index shows
                // the repeat words; otherwise index 0 shows the first-key words and every other
                // index shows the second-key words.
                val words = when {
                    model.confirming -> R.string.setup_piv_again_words
                    s.index == 0 -> R.string.setup_piv_words
                    else -> R.string.setup_piv_key2_words
                }
                show(
                    text(words),
                    note(),
                    pinPad(this, getString(R.string.setup_piv_pin), PinKind.PIV) { go(model.pivPin(it)) },
                )
            }
            SetupModel.Step.PivPinAgain -> show(
                pinPad(this, getString(R.string.setup_piv_pin_again), PinKind.PIV) {
                    go(model.pivPinAgain(it))
                },
            )
            SetupModel.Step.Confirm -> {
                // This step always names key 1.
                show(text(getString(R.string.setup_confirm_key, 1), 20f), note())
                listenKey()
            }
            is SetupModel.Step.Hold -> {
                // The step's index counts from 0 and the text from 1, so index 0 shows key 1.
                show(text(getString(R.string.setup_hold_key, s.index + 1), 20f), note())
                // The reset-in-place button appears only when the step carries a serial, and it
                // goes below the note.
                s.serial?.let { serial ->
                    body.addView(button(getString(R.string.reset_in_place, serial.toString())) {
                        go(model.resetKey())
                    })
                }
                listenKey()
            }
            is SetupModel.Step.ResetHold -> {
                // Waits for the key to reset, with cancel leading back through model.resetBack().
                show(
                    text(getString(R.string.reset_in_place_hold, s.serial.toString()), 20f),
                    note(),
                    button(android.R.string.cancel) { go(model.resetBack()) },
                )
                listenKey()
            }
            is SetupModel.Step.Puk -> show(
                text(getString(R.string.setup_puk_words, s.index + 1, model.firmware ?: "")),
                shown(model.puk(), 32f),
                note(),
                button(R.string.setup_puk_written) { go(model.pukShown()) },
            )
            is SetupModel.Step.PukBack -> show(
                pinPad(this, getString(R.string.setup_puk_back, s.index + 1), PinKind.PUK) {
                    // The typed PUK goes back to the model, which decides the next step.
                    go(model.pukBack(it))
                },
            )
            is SetupModel.Step.Card -> show(
                text(getString(R.string.setup_card, s.version), 20f),
                text(getString(R.string.setup_card_boxes, s.boxes.joinToString(", "))),
                button(R.string.approve) { go(model.approveCard()) },
            )
            SetupModel.Step.Signing -> show(text(R.string.setup_signing))
            is SetupModel.Step.Tap -> {
                // s.index must be a valid position in model.tapNames.
                show(text(getString(R.string.setup_tap, model.tapNames[s.index]), 20f), note())
                listen(s.index)
            }
            SetupModel.Step.Sending, SetupModel.Step.SendingAgain -> show(text(R.string.setup_sending))
            SetupModel.Step.Again -> show(
                note(),
                pinPad(this, getString(R.string.setup_resume_pin), PinKind.APPROVAL) { go(model.againPin(it)) },
            )
            SetupModel.Step.AgainSigning -> show(text(R.string.setup_signing))
            SetupModel.Step.AgainTap -> {
                // Falls back to a blank name when tapNames is empty, and always waits for key 0.
                val name = model.tapNames.firstOrNull()
                show(text(getString(R.string.setup_tap, name ?: ""), 20f), note())
                listen(0)
            }
            is SetupModel.Step.NewCode -> show(
                text(R.string.setup_new_code_words),
                button(R.string.setup_new_code_confirm) { flow.abandon() },
                button(R.string.setup_back) { go(model.startOverBack()) },
            )
            is SetupModel.Step.SheetAPin -> show(
                text(R.string.setup_sheet_a_words),
                note(),
                pinPad(this, getString(R.string.setup_piv_pin), PinKind.PIV) { go(model.sheetAPin(it)) },
            )
            is SetupModel.Step.SheetAHold -> {
                // Index counts from 0, so index 1 is shown as key 2.
                show(text(getString(R.string.setup_sheet_a_hold, s.index + 1), 20f), note())
                listenKey()
            }
            is SetupModel.Step.Unblock -> {
                // PivUnblock builds the views for stage s.at from this step's note, with callbacks
                // that either finish the activity or pass the model's next step to the flow.
                val views = PivUnblock.views(
                    this, s.at, note(),
                    { go(model.unblock()) },
                    { finish() },
                    { go(model.unblockPuk(it)) },
                    { go(model.unblockNewPin(it)) },
                )
                show(*views.toTypedArray())
                // Only the HOLD stage listens, which matches the check in onResume.
                if (s.at == PivUnblock.At.HOLD) listenKey()
            }
            // The code from sheetBCode() is shown once, and its chars are zeroed right after the
            // view is built.
            SetupModel.Step.PaperB -> show(
                text(R.string.setup_sheet_b_words),
                shown(model.sheetBCode(), 20f),
                note(),
                button(R.string.setup_sheet_b_written) { go(model.sheetBWritten()) },
            )
            SetupModel.Step.PaperBBack -> show(
                note(),
                sheetBPad(this, getString(R.string.sheet_b_typed)) { go(model.sheetBTyped(it)) },
            )
            SetupModel.Step.Done -> doneStep()
            is SetupModel.Step.Failed -> {
                // The argument is formatted into the string only when the step carries one.
                val noteText = when (val a = s.arg) {
                    null -> getString(s.words)
                    else -> getString(s.words, a)
                }
                val e = text(noteText)
                // Checked in order: retry, then abandon, then reset, else a plain stop; a step
                // with both retry and abandon set shows only the retry choice.
                when {
                    s.retry != null -> {
                        show(e, button(R.string.try_again) { go(model.retry()) })
                        startOverButton()
                        // Added after the optional start-over button, so cancel stays last.
                        body.addView(button(android.R.string.cancel) { finish() })
                    }
                    s.abandon != null -> show(
                        e,
                        button(R.string.setup_abandon) { flow.abandon() },
                        button(android.R.string.cancel) { finish() },
                    )
                    s.reset -> show(
                        e,
                        button(R.string.reset_key_title) {
                            // Finishing after starting the reset screen takes this activity off
                            // the back stack.
                            startActivity(Intent(this, ResetActivity::class.java))
                            finish()
                        },
                        button(android.R.string.ok) { finish() },
                    )
                    else -> show(e, text(R.string.setup_stop), button(android.R.string.ok) { finish() })
                }
            }
        }
    }

    private fun codeStep() {
        // Pre-filled with the code typed before, so a redraw keeps it.
        val code = field(R.string.code_hint, model.typedCode)
        val address = field(R.string.setup_address_hint, model.typedAddress).apply {
            // The key listener accepts only digits, dots and colons.
            keyListener = DigitsKeyListener.getInstance("0123456789.:")
            // Keep the field's text flags; the key listener limits the characters.
            setRawInputType(
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            )
        }
        show(
            text(R.string.setup_title, 20f),
            text(R.string.setup_code_words),
            code,
            address,
            note(),
            button(android.R.string.ok) {
                // Both texts are read when OK is pressed, so the model gets those values even if
                // the consent answer comes later.
                val typedCode = code.text.toString()
                val typedAddress = address.text.toString()
                withVpnConsent {
                    go(model.typed(typedCode, typedAddress))
                }
            },
        )
    }

    /** Add the start-over button when the model offers starting over. */
    private fun startOverButton() {
        // The button is added after show(), so it goes below that step's views.
        if (model.startsOver) {
            body.addView(button(R.string.setup_start_over) { go(model.startOver()) })
        }
    }

    /**
     * A stopped setup: shows the code, takes the address again and offers to
     * continue or abandon.
     */
    private fun stoppedStep() {
        // Same character limits and input type as the address field in the code step.
        val address = field(R.string.setup_address_hint, model.typedAddress).apply {
            keyListener = DigitsKeyListener.getInstance("0123456789.:")
            setRawInputType(
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            )
        }
        show(
            text(R.string.setup_title, 20f),
            text(R.string.setup_stopped_words),
            text(model.code ?: ""),
            address,
            note(),
            button(R.string.setup_continue) {
                val typedAddress = address.text.toString()
                withVpnConsent { go(model.cont(typedAddress)) }
            },
            button(R.string.setup_abandon) { flow.abandon() },
        )
    }

    private fun phraseStep() {
        // The phrase is free text, pre-filled with what the model holds; when
        // the model moves on to the PIN, the phrase is written to the device
        // before the screen is framed again.
        val phrase = field(R.string.setup_phrase_hint, model.phrase).apply {
            // This field drops the visible-password variation, so the phrase is typed as plain
            // text without suggestions.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        show(
            text(R.string.setup_matches, 20f),
            text(R.string.setup_phrase_words),
            phrase,
            note(),
            button(android.R.string.ok) {
                // Surrounding spaces are trimmed before the model sees the phrase, so "  a b "
                // reaches it as "a b".
                val typed = phrase.text.toString().trim()
                val next = model.phrase(typed)
                if (next == SetupModel.Step.Pin) {
                    try {
                        // If writing throws, the model's failed step is shown, and the early
                        // return means next is never applied.
                        DevicePhrase.write(this, typed)
                    } catch (e: Exception) {
                        go(model.failed(e))
                        return@button
                    }
                    frame()
                }
                go(next)
            },
        )
    }

    /**
     * Listen for a tap of key [index] when the model asked for it, and hand the
     * flow a tapper over the tapped key's NFC connection.
     */
    private fun listen(index: Int) {
        // A null answer means the model did not ask for this index, so NFC is left off.
        if (model.tapAsked(index) == null) return
        // getOrThrow runs inside the tapper factory, so a failed connection throws only when the
        // flow calls that factory.
        nfcOn { tap ->
            flow.tap(index) { HardwareKey.NfcTapper(Ctap2Session(tap.getOrThrow())) }
        }
    }

    /** Listen for a hardware key and hand the connection's result to the flow. */
    private fun listenKey() = nfcOn { flow.key(it) }

    /** Turn NFC on with [use]; when that fails, say so below the screen. */
    private fun nfcOn(use: (Result<SmartCardConnection>) -> Unit) {
        // A non-null return means NFC could not be started; the thrown type's simple class name is
        // added below the step's views.
        nfc.on(use)?.let { e ->
            body.addView(text(getString(R.string.setup_tap_failed, e.javaClass.simpleName)))
        }
    }

    /**
     * Called at the start of every draw and in onPause.
     */
    private fun stopNfc() = nfc.off()

    /**
     * The closing screen: the root's first characters, the model's closing
     * lines, the app copy, and the notices for the levels once they arrive.
     */
    private fun doneStep() {
        // Blank unless the state read comes back Held with a root.
        val idHex = (StateRead.of { Shell.state() } as? StateRead.Held)?.state?.root ?: ""
        // At most eight characters; a shorter root is shown whole, and a blank one shows nothing.
        val id8 = idHex.take(8)
        // Each line is a string id plus an optional format argument.
        val notice = model.doneLines.map { (words, arg) ->
            val noteText = when (arg) {
                null -> getString(words)
                else -> getString(words, arg)
            }
            text(noteText)
        }
        // Starts empty; saveCopy writes the refusal text here.
        val saved = text("")
        show(
            text(R.string.setup_done, 20f),
            text(getString(R.string.setup_root8, id8), 20f),
            *notice.toTypedArray(),
            text(R.string.app_copy_words),
            button(R.string.app_copy_save) { saveCopy(saved) },
            AppIdentity.view(this),
            saved,
            button(R.string.setup_show_values) {
                startActivity(Intent(this, ValuesActivity::class.java))
            },
            button(android.R.string.ok) { finish() },
        )
        // Level notices are inserted after the two headings and the done lines, just above the app
        // copy words: with three done lines, the first notice goes in at index 5 and the second at
        // 6.
        Shell.levels(this) { levels ->
            SetupModel.notice(levels).forEachIndexed { i, n -> body.addView(text(n), notice.size + 2 + i) }
        }
    }

    /** Share a copy of the app; when that is refused, say so in [note]. */
    private fun saveCopy(note: TextView) {
        // When AppCopy.share throws Refused, the note gets the split text and no activity is
        // started.
        val intent = try {
            AppCopy.share(this)
        } catch (e: Refused) {
            note.setText(R.string.app_copy_split)
            return
        }
        // Runs only after share returned an intent.
        startActivity(intent)
    }
}
