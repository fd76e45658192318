package shell.app.ui

import android.nfc.NfcAdapter
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardsTest : Scenario() {
    /** Comes back to Home, which redraws it with the cards that a pushed round fetched. */
    private fun home() = user("wait 2", "click Values", "back", "wait 3")

    /** Once the screen listens for a key, it pauses and resumes, as when the phone's screen goes off and on. */
    private fun pausedWhileListening() {
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(phone.app))
        repeat(50) { if (!nfc.isInReaderMode) { runCatching { phone.prompt(true) }; phone.wait(0.2) } }
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(phone.top); callActivityOnResume(phone.top) }
        phone.settle()
    }

    @Test
    fun cardsApprovedWithThePinAValueOrATapAndOneDeclined() {
        opened()
        // Job 12: a pasted value; an empty clipboard and a wrong PIN are caught, and the card stays.
        user("server request login.password")
        home()
        user("click Hand over the login password", "click Approve", "pad 1111", "click OK", "click Paste the value")
        shows("Paste a value first.")
        user("click OK", "clip hunter2", "click Paste the value")
        sees("Wrong PIN.")
        user("click OK", "pad 2468", "click OK", "clip hunter2", "click Paste the value")
        sees("Approved.")
        until("value hunter2")
        // The approval PIN only: the PC that Home asked to add.
        user("click OK", "click Add a PC", "type {pc-keys}", "click OK")
        home()
        user("click Add the PC pc", "click Approve", "pad 2468", "click OK")
        sees("Approved.")
        until("approved device.add-pc")
        // A tap only, the key held after the screen paused and resumed.
        user("click OK", "server request lockout.clear")
        home()
        user("click Clear the lockout", "click Approve")
        pausedWhileListening()
        hold(2)
        sees("Approved.")
        until("approved lockout.clear")
        // Job 13: a trust card, with its reviews, declined.
        user("click OK", "server request trust.op-list")
        home()
        user("click Trust operations list")
        shows("Control room review")
        user("click Decline")
        sees("Declined.")
        until("declined trust.op-list")
    }

    @Test
    fun unlockAskedFromHomeThenApprovedWithTheKeysPivKeyOrSheetB() {
        opened()
        // Job 14: a hardware key asked to unlock, from Home; its card takes the key's PIV key with its PIN.
        user("click Ask a key to unlock", "click key-1")
        until("request safe.unlock-hw")
        home()
        user("click Unlock the safe", "click Approve", "pad 2468", "click OK", "click Use a hardware key", "pad 13572468", "click OK")
        hold(1)
        sees("Approved.")
        until("approved safe.unlock-hw")
        // Job 12: Sheet B, read in CodeActivity, unlocks in its place.
        user("click OK")
        home()
        user("click Ask a key to unlock", "click Sheet B")
        until("request safe.unlock-hw")
        home()
        user("click Unlock the safe", "click Approve", "pad 2468", "click OK", "click Use Sheet B", "pad {sheetb}", "click OK")
        sees("Approved.")
        until("approved safe.unlock-hw")
        // Job 14 from a card: after a new vault the phone's secret is stale, and its unlock card asks a key instead.
        user("click OK", "server rotate")
        home()
        user("server request safe.unlock")
        home()
        user("click Unlock the safe with this phone")
        shows("This phone's unlock secret is old.")
        said.clear()
        user("click Ask a key to unlock", "click key-2")
        until("asked unlock-hw")
        until("request safe.unlock-hw")
    }

    @Test
    fun aNewPinSetThenThePinResetAndAJoiningPhoneCancelled() {
        opened()
        // Job 12: a new PIN twice, then a tap; the server takes it as the approval PIN.
        user("server request pin.forgot")
        home()
        user("click Set a new approval PIN", "click Approve", "pad 1357", "click OK", "pad 1357", "click OK")
        hold(1)
        sees("Approved.")
        until("approved pin.forgot")
        // Job 20: the PIN reset's wait, cancelled: the ask, then its card approved with a tap.
        user("click OK")
        sees("A PIN reset takes effect")
        user("click Cancel this wait")
        sees("Cancel the recovery")
        user("click Approve")
        hold(2)
        sees("Approved.")
        until("approved recovery.cancel")
        user("click OK")
        // A phone joining, likewise.
        user("server join laptop")
        home()
        user("click Cancel this wait")
        sees("Cancel the recovery")
        user("click Approve")
        hold(1)
        sees("Approved.")
        user("click OK")
        home()
        org.junit.Assert.assertFalse(phone.screen(), "laptop joins" in phone.screen())
    }
}
