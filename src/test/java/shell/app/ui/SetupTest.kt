package shell.app.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shell.app.Shell
import shell.protocol.json.get
import shell.protocol.json.list

@RunWith(RobolectricTestRunner::class)
class SetupTest : Scenario() {
    @Test
    fun firstSetupWithTwoKeysCatchingTheMistakesThenTheRoundTakesWhatTheServerHolds() {
        phone.launch()
        user("click Set up this phone", "type ABCD-1234", "type 8.8.8.8:51877", "click OK", "click OK")
        shows("That code does not read.")
        user("clear", "type {code}", "type 8.8.8.8:4444", "click OK")
        shows("The port must be 51877.")
        user("clear", "type {code}", "type 8.8.8.8:51877", "click OK", "wait 3", "prompt ok", "wait 4")
        shows("Check that the phrase matches")
        user("type my phone", "click OK", "pad 2468", "click OK", "pad 1357", "click OK")
        shows("The two PINs differ.")
        user("pad 2468", "click OK", "pad 2468", "click OK", "pad 13572468", "click OK", "pad 13572468", "click OK")
        // Job 9: a key set up before is offered for a reset in place, then set up.
        user("tap 3 used")
        shows("is not fresh")
        user("click Reset key", "tap 3", "wait 1", "click Written down", "pad 00000000", "click OK")
        shows("That is not the PUK shown.")
        user("click Written down", "pad {puk}", "click OK",
            "pad 13572468", "click OK", "tap 2", "click Written down", "pad {puk}", "click OK", "wait 2")
        shows("Approve operations list version 1")
        user("click Approve", "wait 3", "tap 3", "tap 2", "tap 3", "wait 5")
        shows("Sheet A goes on your keys")
        user("pad 13572468", "click OK", "tap 3", "tap 2", "click Written down", "pad {sheetb~}", "click OK")
        shows("Sheet B has a typo.")
        user("click Written down", "pad {sheetb}", "click OK", "wait 3")
        shows("Set up.")
        user("click OK", "wait 5")
        // Job 2: the round took what the server holds: its devices, the op list's statement and a share.
        val state = Shell.state()!!
        assertEquals(phone.screen(), 4, state.devices["devices"].list?.size)
        assertTrue(state.share != null && state.ledger != null)
    }

    @Test
    fun theFirstApprovalRepeatedTheSetupResumedWithThePinAndARefusedRound() {
        upToTheCard()
        // Job 7: the server refuses the first approval; it is approved again.
        user("server refuse-first", "click Approve", "wait 3", "tap 1", "tap 2", "tap 1", "wait 5")
        shows("Approve it again.")
        user("pad 2468", "click OK", "wait 3", "tap 1", "wait 5")
        shows("Sheet A goes on your keys")
        // Job 6: the claim was sent; the papers are finished after opening with the approval PIN.
        user("back", "wait 1", "click Finish the setup", "wait 2", "click Resume", "wait 2", "pad 1111", "click OK")
        sees("Not resumed: pin-wrong")
        user("pad 2468", "click OK")
        sees("Sheet A goes on your keys")
        user("pad 13572468", "click OK", "tap 1", "tap 2", "click Written down", "pad {sheetb}", "click OK", "wait 3")
        shows("Set up.")
        // Job 2: a round the server refuses shows its words.
        user("server refuse-fetch", "click OK", "wait 5")
        shows("Refused")
    }

    @Test
    fun anInterruptedSetupContinuedThenStartedOverWithANewCode() {
        phone.launch()
        // Job 5: the setup left after asking continues where it was.
        user("click Set up this phone", "type {code}", "type 8.8.8.8:51877", "click OK", "click OK", "wait 3", "prompt ok", "wait 4", "back")
        shows("Continue the setup")
        user("click Continue the setup", "type my phone", "click OK", "pad 2468", "click OK", "pad 2468", "click OK",
            "pad 13572468", "click OK", "pad 13572468", "click OK", "tap 1", "click Written down", "pad {puk}", "click OK",
            "pad 13572468", "click OK", "tap 2", "click Written down", "pad {puk}", "click OK", "wait 2")
        // Job 8: a claim whose fate is unknown is set aside for a new code, which asks afresh.
        user("server drop-claim", "click Approve", "wait 3", "tap 1", "tap 2", "tap 1", "wait 8")
        shows("Whether the setup was taken is not known")
        user("click Start over", "click Start over with a new code", "wait 2", "click OK", "wait 1",
            "click Set up this phone", "server code", "clear", "type {code}", "type 8.8.8.8:51877", "click OK", "wait 3")
        sees("Approval PIN")
    }
}
