package shell.app.ui

/**
 * Decides what asking a key step does.
 */
object KeyStep {
    /**
     * Run [nfc] when [ready], else [notAuthenticated].
     */
    fun start(ready: () -> Boolean, nfc: () -> Unit, notAuthenticated: () -> Unit) {
        // ready is checked once; exactly one callback runs.
        if (ready()) nfc() else notAuthenticated()
    }
}
