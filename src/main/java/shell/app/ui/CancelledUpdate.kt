package shell.app.ui

import shell.app.Shell
import shell.protocol.device.DeviceState

/**
 * Runs the update through the shell and returns the resulting state.
 */
private class CancelledUpdate(private val shell: Shell) : ((DeviceState) -> DeviceState) -> DeviceState {
    override fun invoke(update: (DeviceState) -> DeviceState): DeviceState = shell.update(update)
}
