package shell.app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import shell.app.R
import shell.app.net.Tunnel

/**
 * Base for the app's activities: secures the window, drops touches under other
 * apps' windows, shows the device phrase above the content and handles the VPN
 * consent request.
 */
abstract class SecureActivity : Activity() {
    /** The VPN consent this activity asks for and answers. */
    private val vpnConsent = VpnConsentAsk()

    /** Put [content] below the device phrase on a secured surface. */
    protected fun setSecureContent(content: View) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // filterTouchesWhenObscured covers only fully obscured touches. dispatchTouchEvent
            // also drops partly obscured ones.
            filterTouchesWhenObscured = true    // drop touches under another app's window
        }
        SecureWindow.sensitive(container)
        container.addView(
            TextView(this).apply {
                val phrase = DevicePhrase.read(this@SecureActivity)
                // Without a phrase, a placeholder string is shown.
                if (phrase == null) setText(R.string.no_phrase) else text = phrase
                textSize = 18f
                setPadding(32, 32, 32, 32)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        // Height 0 with weight 1 gives the content all the space below the phrase.
        container.addView(
            content,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        setContentView(container)
    }

    /** Swallow a touch the system marks as passing through another app's
     * window. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean =
        if (SecureWindow.obscured(ev.flags)) false else super.dispatchTouchEvent(ev)

    /** Ask for VPN consent: when the system needs it, its dialog is launched;
     * [granted] or [refused] run according to [VpnConsentAsk.ask]. Returns what
     * that ask returns. */
    protected fun withVpnConsent(refused: () -> Unit = {}, granted: () -> Unit): Boolean {
        // A non-null intent means the system consent dialog must be shown first.
        val intent = Tunnel.consent(this)
        return vpnConsent.ask(intent != null, { startActivityForResult(intent, VPN_CONSENT) }, granted, refused)
    }

    /** Secure the window and restore a pending consent request. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SecureWindow.apply(this)
        // The dialog outlives a recreate, so the pending ask is restored and its answer is still
        // routed.
        if (savedInstanceState?.getBoolean(VPN_CONSENT_PENDING) == true) {
            vpnConsent.restorePending()
        }
    }

    /** Keep a pending consent request across a recreate. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(VPN_CONSENT_PENDING, vpnConsent.pending)
    }

    /** Pass the consent dialog's answer on. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes go to the base class untouched.
        if (requestCode != VPN_CONSENT) return super.onActivityResult(requestCode, resultCode, data)
        vpnConsent.answered(resultCode == RESULT_OK, ::vpnConsentAnswered)
    }

    /** The consent dialog was answered; [allowed] is whether it was granted.
     * Default: nothing. */
    protected open fun vpnConsentAnswered(allowed: Boolean) {}

    private companion object {
        /**
         * Request code for the consent dialog, matched in onActivityResult.
         */
        const val VPN_CONSENT = 1

        /** Saved-state key for a pending consent request. */
        const val VPN_CONSENT_PENDING = "shell.app.vpnConsentPending"
    }
}
