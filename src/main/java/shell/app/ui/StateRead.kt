package shell.app.ui

import shell.app.R
import shell.protocol.device.DeviceState

/**
 * What reading the device state file found: no file, a decoded state, a file from an older
 * format, or a file that could not be read.
 */
sealed interface StateRead {
    /** No state file yet. */
    object None : StateRead
    /** Decoded; carries the state that was read. */
    class Held(val state: DeviceState) : StateRead
    /** The file is in an older format. */
    object Older : StateRead
    /** The file could not be read; [why] names the exception. */
    class Unreadable(val why: String) : StateRead

    /** The warning to show before enrolling again, or null when none is needed. A held state
     *  only warns when the keys are gone. */
    fun enrolAgain(keysExist: Boolean): Int? = when (this) {
        is Unreadable -> R.string.state_unreadable
        Older -> R.string.state_older
        is Held -> if (keysExist) null else R.string.keys_gone
        None -> null
    }

    companion object {
        /** Run [load] and sort its result, or its failure, into a [StateRead]. */
        fun of(load: () -> DeviceState?): StateRead = try {
            // A null from load means no file and gives None.
            load()?.let(::Held) ?: None
        } catch (@Suppress("UNUSED_PARAMETER") older: DeviceState.Older) {
            Older
        } catch (error: Exception) {
            // Only the exception's class name is kept as the reason.
            Unreadable(error.javaClass.simpleName)
        }
    }
}
