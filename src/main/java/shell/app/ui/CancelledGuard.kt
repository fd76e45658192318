/*
 * Wraps shell.guard as a no-argument function, running it once per invocation.
 */
package shell.app.ui

import shell.app.Shell

private class CancelledGuard(private val shell: Shell) : () -> Unit {
    override fun invoke() = shell.guard()
}
