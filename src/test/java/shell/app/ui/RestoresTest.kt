package shell.app.ui

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestoresTest : Scenario() {
    /** Comes back to Home, which polls the room and runs a round, and then redraws. */
    private fun home() = user("wait 2", "click Values", "back", "wait 4", "click Values", "back", "wait 2")

    @Test
    fun anAnnounceParkedUntilItsPhoneIsListedThenSeenAndCancelledWithAKey() {
        opened()
        // Job 32: the other phone's announce, read from the room on its push alone, waits parked until that phone is listed; then it is recorded and answered with a seen.
        said.clear()
        user("server restore-announce")
        until("room read")
        home()
        assertTrue(phone.screen(), "was announced" !in phone.screen())
        user("server second-phone")
        home()
        sees("was announced")
        until("restore-seen")
        // Job 21: cancelled with a key tap; the server's answer is lost, the room takes it, and the next round delivers it.
        user("server drop-cancel", "click Cancel this restore with a key")
        hold(1)
        until("room mail to all restore-cancel")
        sees("Cancel sent to the server: not yet delivered. To your other devices: delivered.")
        home()
        until("safe server: restore-cancel")
        home()
        assertTrue(phone.screen(), "Cancel sent" !in phone.screen() && "was announced" !in phone.screen())
        // Job 23: the tablet marked lost, once a replacement waits to join; with a key tap.
        shows("To mark a device lost, first start adding its replacement.")
        user("server join laptop")
        home()
        user("click tablet is lost", "click laptop, waiting until", "click Mark it lost")
        hold(2)
        until("command device.mark-lost")
        home()
        assertTrue(phone.screen(), "tablet is lost" !in phone.screen())
    }

    @Test
    fun anUnseenRestoreAndOneOnPaperCancelled() {
        opened()
        // A restore from paper: its wait's notice comes first, then the ledger names it unannounced.
        user("server paper-restore")
        home()
        user("server restore-ledger")
        home()
        sees("was not announced")
        user("click Cancel this restore with a key")
        hold(1)
        until("safe server: restore-cancel")
        home()
        assertTrue(phone.screen(), "was not announced" !in phone.screen())
        // An announce whose ten minutes end while its phone waits to join under the restore's number.
        user("server second-phone", "server restore-announce 592", "server restore-join")
        home()
        user("wait 6")
        home()
        sees("A restore from paper is waiting")
        user("click Cancel this restore with a key")
        said.clear()
        hold(2)
        until("safe server: restore-cancel")
        home()
        assertTrue(phone.screen(), "A restore from paper is waiting" !in phone.screen())
    }
}
