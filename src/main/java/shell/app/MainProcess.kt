package shell.app

/** Runs start-up work only in the app's main process, whose name is the package name. */
object MainProcess {
    fun only(process: String, packageName: String, start: () -> Unit) {
        // Any other process of the app has a different name and skips start-up.
        if (process == packageName) start()
    }
}
