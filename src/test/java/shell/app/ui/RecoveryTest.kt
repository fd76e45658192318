package shell.app.ui

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecoveryTest : Scenario() {
    /** The phone set up with two keys is lost; a new phone starts a recovery with key 1, which holds Sheet A. */
    private fun started(pin: String = "13572468") {
        user("new-phone", "click Recover with a hardware key", "click Begin", "click OK", "pad $pin", "click OK")
        hold(1)
    }

    @Test
    fun aRecoveryWaitsIsCheckedThenCancelledAndGivenUp() {
        // Job 27: a wrong key PIN shows its words; the right one starts the 72-hour wait.
        setUp()
        started("11111111")
        sees("Wrong key PIN. Tries left: 2")
        user("pad 13572468", "click OK")
        hold(1)
        sees("3 days 0 hours 0 minutes left")
        until("recover.start")
        // Job 28: checked with the key.
        user("click Check with the key", "pad 13572468", "click OK")
        hold(1)
        sees("The recovery is still waiting.")
        // Jobs 31 and 30: cancelled at the server, the follow job finds it; tried again, the start is lost, and given up.
        user("click OK", "server recover-cancel", "job 35")
        until("recover.status cancelled")
        user("click Show the recovery")
        shows("The recovery was cancelled.")
        user("click Try again", "server drop-start", "pad 13572468", "click OK")
        hold(1)
        sees("The server did not answer.")
        user("click Give up the recovery", "click Give up the recovery")
        shows("The recovery was given up.")
        user("click OK", "wait 1")
        shows("[button] Set up this phone")
    }

    @Test
    fun afterTheWaitALostKeyIsReplacedAndTheNewPhoneOpens() {
        // Job 29: the server's clock set back, so that the wait ends a few seconds after it starts.
        setUp()
        user("server clock -71.995")
        started()
        sees("0 days 0 hours 1 minutes left")
        // Job 31: the wake at the wait's end follows the server and takes its statement.
        user("server clock 71.995", "wait 20", "job 36")
        until("recovery done")
        user("click OK")
        sees("Finish the recovery")
        user("click Finish the recovery", "click key-2", "click Add a new key", "pad 13572468", "click OK",
            "tap 1", "tap 3", "click Written down", "pad {puk}", "click OK", "click Register")
        shows("Keeps: key-1")
        shows("Removes: key-2")
        shows("Adds: key-3")
        user("click Sign with Sheet A", "tap 1")
        sees("Keys added: 1")
        shows("Keys removed: 1")
        until("recovery.anchors gen 2")
        // The new phone's round passes its checks, and the app opens with the approval PIN.
        user("click OK")
        sees("Approval PIN to open")
        user("pad 2468", "click OK")
        sees("Enter a console code")
    }
}
