package shell.app.ui

import shell.app.Shell
import shell.protocol.device.DeviceState

/**
 * Each invocation reads the device state from the shell anew.
 */
private class DrawStateRead(private val shell: Shell) : () -> DeviceState {
    override fun invoke(): DeviceState = shell.state()
}
