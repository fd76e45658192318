package shell.app.ui

import shell.app.Shell
import shell.protocol.device.DeviceState

/**
 * Fetches the shell's current device state afresh on every invocation.
 */
private class UnlockKeyState(private val shell: Shell) : () -> DeviceState {
    override fun invoke(): DeviceState = shell.state()
}
