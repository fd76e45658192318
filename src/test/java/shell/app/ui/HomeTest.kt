package shell.app.ui

import android.net.Uri
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest : Scenario() {
    @Test
    fun openedWithThePinThenScreensValuesTheIdentityAndTheAppCopy() {
        setUp()
        // Job 15: a wrong PIN is refused with its words; the right one opens the app.
        user("pad 1111", "click OK")
        sees("Not opened: pin-wrong")
        user("pad 2468", "click OK")
        sees("Enter a console code")
        // Job 24: no bundle release is held yet.
        user("click Screens")
        shows("No screens are held yet.")
        // A bundle release published is listed once a round has taken it.
        user("back", "server release screens 3", "wait 4", "click Screens")
        shows("screens 3")
        // Job 25: the values, and the app's identity shared with them.
        user("back", "click Values")
        shows("safe.fyr.example")
        user("back", "click Share the app certificate and the values")
        shows("App certificate SHA-256")
        // Job 26: the app copy goes out through the appcopy provider, which serves the installed apk.
        user("click Save a copy of the app")
        shows("content://dk.example.fyr.appcopy/app.apk")
        phone.app.contentResolver.openInputStream(Uri.parse("content://dk.example.fyr.appcopy/app.apk"))!!.use {
            assertTrue(it.readBytes().isNotEmpty())
        }
    }

    @Test
    fun consoleCodeAndPcAskedThenDevicesRemovedStoppedAndThisPhoneRemoved() {
        opened()
        // Job 18: a console code read in CodeActivity; a malformed one is refused there.
        user("click Enter a console code", "type ABCD-1234", "click OK")
        shows("That code does not read.")
        user("clear", "type {code}", "click OK")
        until("asked console")
        // Job 19: a PC added from the keys its screen shows.
        user("click Add a PC", "type {pc-keys}", "click OK")
        until("asked pc")
        // Job 22: another device removed, then stop, then this phone removed and forgotten.
        // A redraw that lands between the two taps takes the question away; the user asks again.
        user("wait 3")
        repeat(3) { if ("Remove it" !in phone.screen()) user("click Remove tower", "wait 1") }
        user("click Remove it")
        until("command device.remove")
        // The next round brings the shorter list.
        user("click Values", "back", "wait 3")
        assertFalse(phone.screen(), "Remove tower" in phone.screen())
        user("click Stop")
        until("command stop")
        user("click Remove this phone")
        until("command device.remove")
        user("wait 3")
        shows("Set up this phone")
    }

    @Test
    fun alarmsAllowedThenAPushedAlarmRingsOverTheLockIsSilencedAndAcknowledged() {
        opened()
        // Job 17: notifications, Do Not Disturb access and full-screen notices, asked for in turn.
        shows("Alarms are off")
        user("click Allow alarms", "click Allow", "wait 1")
        user("click Allow alarms")
        shows("Settings: Do Not Disturb access")
        user("click Allow", "back", "wait 1", "click Allow alarms")
        shows("Settings: Full-screen notifications")
        user("click Allow", "back", "wait 1")
        assertFalse(phone.screen(), "Allow alarms" in phone.screen() || "Alarms are off" in phone.screen())
        // Job 16: a device's fork alarm reaches the locked phone by push and rings over the lock screen.
        user("lock", "server alarm fork.ledger The tower saw two ledgers")
        sees("Your safe is calling")
        said.clear()
        user("click Silence", "unlock")
        until("round")
        sees("Approval PIN to open")
        user("pad 2468", "click OK")
        sees("I have seen this alarm")
        shows("The tower saw two ledgers")
        user("click I have seen this alarm", "wait 2")
        assertFalse(phone.screen(), "The tower saw two ledgers" in phone.screen())
    }

    @Test
    fun theScheduledMailAndRetryJobsPollTheRoomAndRunARound() {
        setUp()
        // Job 31: the mail wake (37) is scheduled once a state is held; it polls the room.
        said.clear()
        assertTrue(phone.job(37))
        until("room read")
        // The retry (23) is scheduled while the server goes unanswered; it runs a round.
        user("pad 2468", "click OK")
        sees("Enter a console code")
        user("server drop-fetch", "click Values", "back", "wait 5")
        said.clear()
        assertTrue(phone.job(23))
        until("round")
    }
}
