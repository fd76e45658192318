/*
 * These tests drive a phone whose hardware keys are simulated. One sets up held anchors that name
 * key 2's PIV key, then checks that ResetActivity refuses to reset that key but resets key 1. The
 * other blocks a key's PIN during recovery and unblocks it with the PUK.
 */
package shell.app.ui

import android.content.Intent
import com.yubico.yubikit.core.Transport
import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.piv.PivSession
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shell.app.nfc.KeySetup
import shell.protocol.device.DeviceState
import shell.protocol.json.B64u
import shell.protocol.json.arr
import shell.protocol.json.j
import shell.protocol.json.obj
import shell.stubs.Phone

@RunWith(RobolectricTestRunner::class)
class HardwareKeyTest {
    /**
     * Shows the whole screen text as the failure message.
     */
    private fun Phone.shows(words: String) = assertTrue(screen(), words in screen())

    @Test
    fun resetsAUsedKeyAndRefusesARegisteredOne() {
        val phone = Phone()
        // Key 2's PIV key is listed in the anchors this phone holds.
        val registered = phone.key(2, "used")
        // Reads key 2's PIV public point through a connection that passes each APDU to the
        // simulated key. The !! fails the test if no point comes back.
        val point = KeySetup.heldPiv(PivSession(object : SmartCardConnection {
            override fun sendAndReceive(apdu: ByteArray) = registered.transceive(apdu)
            override fun getTransport() = Transport.NFC
            override fun isExtendedLengthApduSupported() = false
            override fun getAtr() = ByteArray(0)
            override fun close() {}
        }))!!
        // Listing that point under hw makes key 2 count as registered in the state that 289
        // writes.
        val anchors = obj("hw" to arr(obj("name" to "key 2".j, "piv" to B64u.encode(point).j, "fido" to obj("cred" to B64u.encode(ByteArray(16)).j))))
        File(phone.app.filesDir, "state").writeBytes(DeviceState.first("i", "r", "d", listOf(anchors), 0, emptyMap()).bytes())
        phone.launch()
        // With a state held, the reset is reached from the setup's key steps.
        phone.app.startActivity(Intent(phone.app, ResetActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        phone.settle()
        phone.click("Start")
        // Key 2 is refused because its point is in the anchors. Key 1, also used, is then reset.
        phone.tap(2)
        phone.shows("registered with your safe")
        phone.tap(1, "used")
        phone.shows("The key is reset.")
    }

    @Test
    fun unblocksABlockedPinWithThePukWhereRecoveryOffersIt() {
        val phone = Phone()
        phone.launch()
        phone.click("Recover with a hardware key")
        phone.click("Begin")
        phone.click("OK")
        // A wrong key PIN is entered, and key 1 is then tapped in its blocked state. The PUK
        // follows, then the new PIN twice.
        phone.pad("11111111"); phone.click("OK")
        phone.tap(1, "blocked")
        phone.click("Unblock with the PUK")
        phone.pad("97531864"); phone.click("OK")
        phone.pad("13572468"); phone.click("OK")
        phone.pad("13572468"); phone.click("OK")
        phone.tap(1)
        phone.shows("The key's PIN is unblocked.")
    }
}
