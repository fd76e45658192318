package shell.app

import java.io.File
import shell.app.keys.RecoveryWaits

/** The files the app keeps in its files directory. [joined] tells whether any state is held;
 * [forget] removes them all. */
object Held {
    const val BUNDLES = "bundles"
    const val REACH = "reach"
    const val STATE = "state"

    /** Every persisted file name, including the recovery wait records. */
    val FILES = listOf(
        STATE, "device-phrase", "push-token", "wireguard.key",
        "network.json", "authority.der", BUNDLES, "round-failed",
        "mail-cursor", REACH, "setup-sent", "setup-asked",
    ) + RecoveryWaits.FILES

    /** Whether state or recovery waits are held. */
    fun joined(files: File): Boolean = File(files, STATE).exists() || RecoveryWaits(files).held()

    /** Remove every held file, main and staged. */
    fun forget(files: File) {
        for (name in FILES) {
            // The staged ".new" copy goes too, so a half-written replacement does not outlive the
            // forget. deleteRecursively also removes names that are directories.
            for (file in listOf(File(files, name), File(files, "$name.new"))) {
                file.deleteRecursively()
            }
        }
    }
}
