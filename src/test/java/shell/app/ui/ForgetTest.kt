/*
 * A state file is written while the keystore holds none of its keys. Launching the app must then
 * report the keys as gone. Forget this phone must delete that file and offer setup again.
 */
package shell.app.ui

import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shell.protocol.device.DeviceState
import shell.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class ForgetTest {
    @Test
    fun aPhoneWhoseKeysAreGoneIsForgottenAndOffersTheSetUpWaysAgain() {
        val phone = Phone()
        // A state held, while the keystore holds none of its keys.
        val state = File(phone.app.filesDir, "state")
        state.writeBytes(DeviceState.first("i", "r", "d", listOf(shell.protocol.json.obj()), 0, emptyMap()).bytes())
        phone.launch()
        phone.wait(1.0)
        assertTrue(phone.screen(), "This phone's keys are gone." in phone.screen())
        phone.click("Forget this phone")
        phone.wait(1.0)
        // Forgetting removes the state file itself, not just the screen.
        assertFalse(state.exists())
        assertTrue(phone.screen(), "[button] Set up this phone" in phone.screen())
    }
}
