package shell.app.ui

/**
 * Tracks one pending VPN consent request and the callbacks waiting on its answer.
 */
class VpnConsentAsk {
    /** Started and not yet answered. */
    var pending = false
        private set
    private var granted: (() -> Unit)? = null
    private var refused: (() -> Unit)? = null

    /**
     * Runs [granted] at once when no consent is [needed]; otherwise starts the request
     * and waits for [answered]. Returns whether an answer is awaited.
     */
    fun ask(
        needed: Boolean,
        start: () -> Unit,
        granted: () -> Unit,
        refused: () -> Unit = {},
    ): Boolean {
        // A second ask never restarts the request. It only adopts callbacks when none are held, as
        // after restorePending.
        if (pending) {
            // Already waiting: keep the stored callbacks unless none are set.
            if (this.granted == null) {
                this.granted = granted
                this.refused = refused
            }
            return true
        }
        if (!needed) {
            granted()
            return false
        }
        // Callbacks are stored before start, so an answer that arrives during start still finds
        // them.
        pending = true
        this.granted = granted
        this.refused = refused
        return try {
            start()
            true
        } catch (failed: RuntimeException) {
            // Clears the state so a later ask can start again, then rethrows.
            forget()
            throw failed
        }
    }

    /** Let a restored activity keep listening for the external answer. */
    fun restorePending() {
        // Only the flag is set. With no callbacks, the answer goes to orphan.
        pending = true
    }

    /**
     * The consent was answered. Runs the waiting callback for the answer; a pending
     * request without callbacks (e.g. after a restore) is reported to [orphan].
     */
    fun answered(allowed: Boolean, orphan: (Boolean) -> Unit = {}) {
        val then = this.granted
        val refused = this.refused
        val wasPending = pending
        // State is cleared before the callbacks run, so a callback may call ask again.
        forget()
        if (then == null) {
            if (wasPending) orphan(allowed)
            return
        }
        if (allowed) {
            then()
            return
        }
        refused?.invoke()
    }

    private fun forget() {
        pending = false
        granted = null
        refused = null
    }
}
