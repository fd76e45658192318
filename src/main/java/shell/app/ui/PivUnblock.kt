/*
 * Walks a PIV PIN unblock through its steps: the PUK, the new PIN, the same PIN again, then
 * holding the card. Each of puk and pin checks one typed entry and returns a Typed, which names
 * the next step and an optional message, and the views companion builds that step's screen. The
 * held PUK and PIN stay in private fields until run hands copies of them to the card. They are
 * zero-filled by forget, by unblocked, or by refused when the PUK is wrong or blocked. The caller
 * must call puk, then pin with At.PIN, then pin with At.PIN_AGAIN, before run can succeed.
 */
package shell.app.ui

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.piv.PivSession
import shell.app.R
import shell.app.nfc.PivPin
import shell.app.nfc.PivPinRefused
import shell.app.nfc.PivPolicy
import shell.protocol.device.Refused

/**
 * Unblocks the PIV PIN with the PUK: the PUK is typed, then the new PIN twice,
 * then the card is held to the phone.
 */
class PivUnblock(
    /**
     * The Approval PIN the new PIN is checked against, or null when there is none.
     */
    private val approval: () -> CharArray? = { null },
) {
    // The accepted PUK, kept until forget, unblocked or a later call to puk clears it.
    private var puk: CharArray? = null
    // The first entry of the new PIN, kept only until the At.PIN_AGAIN entry is compared with it.
    private var first: CharArray? = null
    // The PIN the card unblocks to.
    private var pin: CharArray? = null

    // The steps in screen order, with BLOCKED as the entry screen and HOLD as the screen shown
    // while waiting for the card.
    enum class At { BLOCKED, PUK, PIN, PIN_AGAIN, HOLD }

    // The step to show next, with words as the string resource of a message for it, or null for
    // none.
    data class Typed(val at: At, val words: Int? = null)

    /**
     * The typed PUK, held for the one unblock operation that takes it.
     */
    fun puk(typed: CharArray): Typed {
        /**
         * The old PUK is wiped before the new one is checked, so a badly formed entry leaves no
         * PUK held.
         */
        puk?.fill('\u0000')
        puk = null
        if (!PivPolicy.pukForm(typed)) {
            typed.fill('\u0000')
            return Typed(At.PUK, R.string.piv_puk_bad)
        }
        puk = typed
        return Typed(At.PIN)
    }

    /**
     * The typed PIN, once here and once again, held until the card unblocks.
     */
    fun pin(at: At, typed: CharArray): Typed = when (at) {
        At.PIN -> {
            // Entering at At.PIN starts the PIN over, dropping any earlier first entry or
            // confirmed PIN.
            forgetPins()
            val wrong = refusal(typed)
            if (wrong != null) {
                typed.fill('\u0000')
                // Only the approval clash gets its own message; any other refusal reason, such as
                // "piv-pin" from the form check, shares the generic one.
                when (wrong) {
                    "piv-pin-is-approval-pin" -> Typed(At.PIN, R.string.setup_piv_is_approval)
                    else -> Typed(At.PIN, R.string.setup_piv_bad)
                }
            } else {
                first = typed
                Typed(At.PIN_AGAIN)
            }
        }
        At.PIN_AGAIN -> {
            val prev = first
            first = null
            // With no first entry held, same is false and the user is sent back to At.PIN with the
            // mismatch message.
            val same = prev?.contentEquals(typed) == true
            typed.fill('\u0000')
            if (same) {
                // The first entry's array becomes the held PIN; only the second, now wiped, is
                // discarded.
                pin = prev
                Typed(At.HOLD)
            } else {
                prev?.fill('\u0000')
                Typed(At.PIN, R.string.piv_unblock_pin_differs)
            }
        }
        else -> { typed.fill('\u0000'); Typed(at) }
    }

    // Why the typed PIN is refused, or null when it may be used.
    private fun refusal(typed: CharArray): String? {
        if (!PivPolicy.pinForm(typed)) return "piv-pin"
        // Without an Approval PIN only the form check applies.
        val a = approval() ?: return null
        return try {
            PivPolicy.checkPin(typed, a)
            null
        } catch (e: Refused) {
            e.why
        }
    }

    /**
     * Hands copies of the PUK and the new PIN to [send].
     */
    @Throws(Refused::class)
    fun run(send: (CharArray, CharArray) -> Unit) {
        // Both values must be held; otherwise the same Refused reasons that refused handles are
        // thrown.
        val p = puk ?: throw Refused("piv-puk")
        val n = pin ?: throw Refused("piv-pin")
        // Copies are passed, so the held arrays are unaffected by whatever send does with its
        // arguments and remain available for another run.
        send(p.copyOf(), n.copyOf())
    }

    /**
     * [run] for the reader in hand.
     */
    @Throws(Refused::class)
    fun run(connection: SmartCardConnection, piv: ByteArray) =
        run { p, n -> PivPin.unblock(PivSession(connection), piv, p, n) }

    /**
     * The new PIN, once the operation holds. Owned by the caller; everything else
     * held here is cleared.
     */
    fun unblocked(): CharArray? {
        // The PIN is detached before forget, so forget does not zero the array returned to the
        // caller.
        val n = pin
        pin = null
        forget()
        return n
    }

    /**
     * What a failed operation says, and what the screen to say it on is.
     */
    class Refusal(val at: At?, val words: Int, val arg: String?)

    // For "piv-puk" and "piv-puk-blocked" everything is cleared, and the result leads back to
    // At.PUK (with the tries left, when known) or to no step. Any other failure keeps the PUK and
    // PIN held and stays at At.HOLD. In that case the caller's failed message gets the refusal
    // reason, or else the exception's class name, as its argument.
    fun refused(e: Exception, failed: Int): Refusal = when ((e as? Refused)?.why) {
        "piv-puk" -> {
            forget()
            Refusal(At.PUK, R.string.piv_puk_wrong, (e as? PivPinRefused)?.triesLeft?.toString())
        }
        "piv-puk-blocked" -> { forget(); Refusal(null, R.string.piv_puk_blocked, null) }
        else -> Refusal(At.HOLD, failed, (e as? Refused)?.why ?: e.javaClass.simpleName)
    }

    fun forget() {
        puk?.fill('\u0000'); puk = null
        forgetPins()
    }

    private fun forgetPins() {
        first?.fill('\u0000'); first = null
        pin?.fill('\u0000'); pin = null
    }

    companion object {
        /**
         * The recovery screen for the step [at].
         *
         * [note] reports what the card answered.
         */
        fun views(
            c: Context,
            at: At,
            note: View,
            unblock: () -> Unit,
            cancel: () -> Unit,
            puk: (CharArray) -> Unit,
            pin: (CharArray) -> Unit,
        ): List<View> = when (at) {
            At.BLOCKED -> listOf(
                text(c, R.string.piv_pin_blocked),
                button(c, R.string.piv_unblock, unblock),
                button(c, android.R.string.cancel, cancel),
            )
            // The entry steps show note above the pad, so the last message stays visible while
            // typing.
            At.PUK -> listOf(note, pinPad(c, c.getString(R.string.piv_unblock_puk), PinKind.PUK, puk))
            At.PIN -> listOf(note, pinPad(c, c.getString(R.string.piv_unblock_pin), PinKind.PIV, pin))
            At.PIN_AGAIN -> listOf(note, pinPad(c, c.getString(R.string.piv_unblock_pin_again), PinKind.PIV, pin))
            At.HOLD -> listOf(text(c, R.string.piv_unblock_hold), note)
        }

        private fun text(c: Context, words: Int): TextView = TextView(c).apply {
            setText(words)
            textSize = 20f
            setPadding(0, 12, 0, 12)
        }

        private fun button(c: Context, label: Int, onClick: () -> Unit): Button = Button(c).apply {
            setText(label)
            isAllCaps = false
            setOnClickListener { onClick() }
        }
    }
}
