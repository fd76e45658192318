/*
 * Turns HomeActivity.consentRefused into a no-argument callback that runs it on each invocation.
 */
package shell.app.ui

private class ConsentRefused(private val activity: HomeActivity) : () -> Unit {
    override fun invoke() = activity.consentRefused()
}
