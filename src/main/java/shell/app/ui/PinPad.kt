package shell.app.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import shell.app.R

/** The shared key pad layout: label, display, key grid and OK button. */
private fun keyPad(
    context: Context,
    label: String,
    keys: List<Char?>,
    columns: Int,
    model: PadModel,
    ok: () -> Unit,
): LinearLayout {
    val display = DrawnLabel(context).apply { textSize = 28f }
    val okButton = Button(context).apply {
        text = context.getString(android.R.string.ok)
        // Stays disabled until the model reports ready.
        isEnabled = false
        setOnClickListener {
            ok()
            // take() has cleared the model, so this empties the display and disables OK again.
            refreshPad(display, model, this)
        }
    }
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        filterTouchesWhenObscured = true // a covering overlay can't absorb these taps
        SecureWindow.sensitive(this)
        addView(TextView(context).apply { text = label; textSize = 18f })
        addView(display)
        addView(
            GridLayout(context).apply {
                columnCount = columns
                keys.forEach { key ->
                    addView(
                        DrawnLabel(context, null, android.R.attr.buttonStyle).apply {
                            // The null key is the back key.
                            this.label = key?.toString() ?: context.getString(R.string.pin_back)
                            setOnClickListener {
                                if (key == null) {
                                    model.back()
                                } else {
                                    model.press(key)
                                }
                                // After every key, the display and OK follow the model.
                                refreshPad(display, model, okButton)
                            }
                        },
                    )
                }
            },
        )
        addView(okButton)
        // A partial entry must not outlive the pad leaving the window.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = model.clear()
        })
        // Syncs the display and OK with whatever the model already holds.
        refreshPad(display, model, okButton)
    }
}

private fun refreshPad(display: DrawnLabel, model: PadModel, okButton: Button) {
    display.label = model.shown
    okButton.isEnabled = model.ready
}

/**
 * The key pad asking for a PIN of the given kind. The digits are handed to [done]
 * as a char array.
 */
fun pinPad(context: Context, label: String, kind: PinKind, done: (CharArray) -> Unit): LinearLayout {
    val model = PinPadModel(kind)
    return keyPad(
        context,
        label,
        "123456789".toList() + null + '0', // null is the back key
        columns = 3,
        model = model,
        ok = { done(model.take()) },
    )
}

/**
 * Sheet B's key pad over a readable alphabet that leaves out lookalike letters.
 */
fun sheetBPad(context: Context, label: String, done: (CharArray) -> Unit): LinearLayout {
    val model = CodePadModel()
    return keyPad(
        context,
        label,
        "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toList() + null,
        columns = 8,
        model = model,
        ok = { done(model.take()) },
    )
}
