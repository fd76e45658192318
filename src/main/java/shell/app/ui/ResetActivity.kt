/*
 * A screen that steps a user through resetting the key, drawn from a ResetModel's current step.
 * draw rebuilds the whole screen for that step and turns NFC listening off. Only the Hold step
 * turns it back on through listen. A tap's result, whether success or failure, goes through
 * model.run or becomes a Failed result. It is then passed to model.done on the UI thread, and the
 * screen is drawn again. onPause stops listening, and onResume starts it again if the model is
 * still at Hold.
 */
package shell.app.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import shell.app.R
import shell.app.Shell
import shell.app.nfc.KeyReset
import shell.app.setup.FirstSetupKeys

/**
 * The model gives the words and the ordering; this draws them and listens for a
 * tap when the holding begins.
 */
class ResetActivity : SecureActivity() {

    /**
     * Built lazily, on first use after onCreate has begun, because it reads filesDir.
     */
    private val model: ResetModel by lazy {
        ResetModel(FirstSetupKeys.of(filesDir, Shell.keys), ResetModel.registered(StateRead.of { Shell.state() }))
    }
    private val nfc = KeyNfc(this)

    // The screen's content, replaced by [show].
    private lateinit var body: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }
        setSecureContent(ScrollView(this).apply { addView(body) })
        draw()
    }

    override fun onResume() {
        super.onResume()
        // onPause turned NFC off, so returning to the Hold step must listen again without
        // redrawing.
        if (model.step == ResetModel.Step.Hold) listen()
    }

    override fun onPause() {
        nfc.off()
        super.onPause()
    }

    private fun show(vararg views: View) {
        body.removeAllViews()
        views.forEach { body.addView(it) }
    }

    private fun text(s: CharSequence, size: Float = 16f) = TextView(this).apply {
        text = s
        textSize = size
        setPadding(0, 12, 0, 12)
    }
    private fun text(words: Int, size: Float = 16f) = text(getString(words), size)

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        setText(getString(label))
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun note(): TextView {
        // With no message an empty TextView is still added, so the Hold screen always has its note
        // line.
        val w = model.note ?: return text("")
        val arg = model.noteArg
        // When the model gives an argument, it is formatted into the message resource.
        return text(if (arg != null) getString(w, arg) ?: getString(w) else getString(w))
    }

    private fun draw() {
        // Every redraw stops listening first, so a step other than Hold never reacts to a tap.
        nfc.off()
        when (model.step) {
            ResetModel.Step.Unknown -> show(
                text(R.string.reset_key_unknown),
                button(android.R.string.ok) { finish() },
            )
            ResetModel.Step.Start -> show(
                text(R.string.reset_key_title, size = 20f),
                text(R.string.reset_key_words),
                button(R.string.reset_key_start) { model.next(); draw() },
                button(android.R.string.cancel) { finish() },
            )
            ResetModel.Step.Hold -> {
                // KeyReset.HOLD is used as a string resource id here.
                show(text(KeyReset.HOLD, size = 20f), note())
                listen()
            }
            ResetModel.Step.Reset -> show(
                text(R.string.reset_key_done, size = 20f),
                button(R.string.reset_key_next) { model.next(); draw() },
                button(android.R.string.ok) { finish() },
            )
        }
    }

    private fun listen() {
        // A non-null return from nfc.on means listening could not start; it is reported under the
        // screen by its class name.
        val first = nfc.on { result ->
            val step = model.step
            // The step is captured when the tap's result arrives, so a failure is tied to the step
            // that was being attempted then.
            val shown = result.fold(
                { model.run(it) },
                { ResetModel.Result.Failed(step, it as? Exception ?: Exception(it)) },
            )
            // A tap's result lands on the reader's thread.
            runOnUiThread { model.done(shown); draw() }
        }
        if (first != null) body.addView(text(getString(R.string.reset_key_failed, first.javaClass.simpleName)))
    }
}
