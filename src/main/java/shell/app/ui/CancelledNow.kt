/*
 * Exposes shell.now as a () -> Long function, reading it afresh on each invocation.
 */
package shell.app.ui

import shell.app.Shell

private class CancelledNow(private val shell: Shell) : () -> Long {
    override fun invoke(): Long = shell.now()
}
