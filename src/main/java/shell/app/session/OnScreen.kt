/*
 * Counts started screens and calls left when the last one stops outside a configuration change, or
 * at once on screen off.
 */
package shell.app.session

class OnScreen(private val left: () -> Unit) {
    private var started = 0
    fun started() { started++ }
    fun stopped(changingConfigurations: Boolean) {
        started = maxOf(0, started - 1)
        if (started == 0 && !changingConfigurations) left()
    }

    fun screenOff() = left()
}
