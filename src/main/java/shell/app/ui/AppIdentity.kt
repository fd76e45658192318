package shell.app.ui

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.TextView
import shell.app.AppCopy
import shell.app.R
import shell.app.Shell

/**
 * The app's identity as the phone can state it: the copy line, and the SHA-256 of the
 * certificate this install is signed with, with a button to share that line.
 */
object AppIdentity {
    fun view(screen: Activity): android.widget.LinearLayout {
        // monospaced on purpose: it IS data, a hash.
        fun line() = TextView(screen).apply {
            typeface = Typeface.MONOSPACE
            setPadding(0, 16, 0, 16)
        }

        // Read afresh on each call, so the label and the shared line use the stored values as they
        // are at that moment.
        fun values() = ValuesModel.read(Shell::state, screen.filesDir)

        val shown = line().apply { AppCopy.shown(screen) { text = it } }
        val here = AppCopy.signers(screen)
        val cert = line().apply {
            // Shows the hash line when the signers give a SHA-256, otherwise the unread text.
            text = AppCopy.certLine(here, { screen.getString(R.string.app_cert_sha256, it) }, screen.getString(R.string.app_cert_unread))
            setTextIsSelectable(true)
        }
        // Sharing is offered only when the signing certificate could be read.
        val stable = AppCopy.certSha256(here)
        return android.widget.LinearLayout(screen).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            addView(shown)
            addView(cert)
            if (stable != null) {
                addView(Button(screen).apply {
                    isAllCaps = false
                    // The label depends on the stored values, read off the UI thread once attached.
                    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            // Runs on every attach, so a re-attached button gets a label from the
                            // values as they are then.
                            Shell.offUi(screen, ::values) { model -> setText(AppCopy.shareWords(model)) }
                        }

                        override fun onViewDetachedFromWindow(v: View) {}
                    })
                    setOnClickListener {
                        // Shares the certificate line exactly as shown on screen, together with
                        // the values read at click time.
                        Shell.offUi(screen, ::values) { value -> screen.startActivity(AppCopy.shareLine(screen, cert.text.toString(), value)) }
                    }
                })
            }
        }
    }
}
