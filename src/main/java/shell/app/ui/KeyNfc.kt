package shell.app.ui

import android.app.Activity
import com.yubico.yubikit.android.YubiKitManager
import com.yubico.yubikit.android.transport.nfc.NfcConfiguration
import com.yubico.yubikit.core.smartcard.SmartCardConnection

/**
 * Reads tapped keys: discover until told to stop, connect to each tap.
 */
class KeyNfc(private val activity: Activity) {
    private var nfc: YubiKitManager? = null

    /**
     * Start discovering; hand each SmartCard connection to [use].
     */
    fun on(use: (Result<SmartCardConnection>) -> Unit): Exception? {
        // Already discovering or a finishing activity returns null too, same as success.
        if (nfc != null || activity.isFinishing || activity.isDestroyed) {
            return null
        }
        val yubi = YubiKitManager(activity)
        return try {
            yubi.startNfcDiscovery(NfcConfiguration(), activity) { device ->
                device.requestConnection(
                    SmartCardConnection::class.java,
                ) { result -> use(runCatching { result.value }) }
            }
            // Set only after discovery starts, so a failed start leaves on() retryable.
            nfc = yubi
            null
        } catch (e: Exception) {
            e
        }
    }

    /**
     * Stop discovering, so nothing is left to read a tap.
     */
    fun off() {
        nfc?.stopNfcDiscovery(activity)
        nfc = null
    }
}
