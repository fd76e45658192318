package shell.app.ui

import java.util.concurrent.Executor

/**
 * Screen-state reads: run off the main thread, answered through [post] if the
 * screen is still showing.
 */
object ScreenReading {
    /** Read on [on], then post the answer and show it only if still [shown]. */
    fun <T> take(
        on: Executor,
        read: () -> T,
        post: (Runnable) -> Unit,
        shown: () -> Boolean,
        show: (T) -> Unit,
    ) {
        on.execute {
            val got = read()
            // shown() is checked on the posting side after the read, so an answer for a screen
            // that has gone is dropped.
            post(Runnable { if (shown()) show(got) })
        }
    }
}
