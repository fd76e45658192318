/*
 * Declares the operations setup needs on hardware keys over smart-card connections. These cover
 * listing registered keys, setting up or resetting a key, confirming PINs, and producing, resuming
 * and sealing papers. Most members are abstract. The defaults report no lost PUK and no sheet A
 * read, and recoverPuk does nothing. unblockKey is the one shared implementation, taking the key's
 * PIV data from hw().
 */
package shell.app.setup

import com.yubico.yubikit.core.smartcard.SmartCardConnection
import com.yubico.yubikit.piv.PivSession
import shell.app.nfc.KeySetup
import shell.app.nfc.PivPin
import shell.app.papers.Papers
import shell.protocol.check.bytesOf
import shell.protocol.device.Refused
import shell.protocol.json.JArr
import shell.protocol.json.Json
import shell.protocol.json.get

interface SetupKeys {
    fun hw(): JArr

    fun claimed()

    fun abandon()

    fun setUpKey(connection: SmartCardConnection, name: String, pin: CharArray, approvalPin: CharArray): KeySetup.Ready

    fun setUpAfterReset(connection: SmartCardConnection, name: String, serial: Long, pin: CharArray, approvalPin: CharArray): KeySetup.Ready

    fun papersHeld(): Boolean

    fun pinToConfirm(): Boolean

    fun confirmPin(connection: SmartCardConnection, pin: CharArray)

    fun resetKey(connection: SmartCardConnection, registered: List<Json>)

    fun papers(): Papers

    fun sealPapers(): Papers.Claim

    fun resumePapers(step: ApprovalPinStep): Papers

    fun resumeSheetB(step: ApprovalPinStep): Papers

    fun dropUnsentPapers()

    fun forgetInMemory()

    fun papersRead()

    fun pukLost(): String? = null

    fun pukRead(name: String)

    fun putSheetA(connection: SmartCardConnection, index: Int, pin: CharArray)

    fun recoverPuk() {}

    fun sheetAKept()

    fun sheetAOn(): List<Int>

    fun sheetARead(index: Int): Boolean = false

    /** Unblocks the listed key's PIV PIN with the PUK; both arrays are wiped afterwards. */
    fun unblockKey(connection: SmartCardConnection, index: Int, puk: CharArray, pin: CharArray) {
        try {
            val entry = hw().items.getOrNull(index)
            // An index outside the hw() items throws Refused("hw-none"), and so does a null from
            // bytesOf.
            val piv = entry?.let { bytesOf(it.get("piv"), 65) } ?: throw Refused("hw-none")
            // Copies go to unblock so the finally block can wipe the caller's arrays, whatever
            // unblock does with its own.
            PivPin.unblock(PivSession(connection), piv, puk.copyOf(), pin.copyOf())
        } finally {
            puk.fill('\u0000')
            pin.fill('\u0000')
        }
    }

    /**
     * Refusals that also carry the index of the key they concern.
     */
    class Listed(val index: Int) : Refused("hw-set-up")

    class ManagementLost(val index: Int) : Refused("sheet-a-management-key-lost")
}
