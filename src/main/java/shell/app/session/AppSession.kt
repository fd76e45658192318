/*
 * Keeps at most one open session id and the time it was last used, read through the injected
 * clock. The session expires once idleMs or more has passed since that time. opened sets both
 * values, used only moves the time forward, and end or a session-related refusal clears the id.
 */
package shell.app.session

import shell.protocol.check.Proto

class AppSession(
    private val clock: () -> Long,
    private val idleMs: Long = Proto.SESSION_IDLE_MS,
) {
    private var id: String? = null
    private var used: Long = 0

    fun now(): Long = clock()
    @Synchronized
    fun opened(id: String, sentAt: Long) {
        this.id = id
        this.used = sentAt
    }

    @Synchronized
    fun live(): String? {
        val id = this.id ?: return null
        // With idleMs 1000 and used 5000, a clock reading of 6000 already expires the session and
        // clears the id.
        if (clock() - used >= idleMs) { this.id = null; return null }
        return id
    }

    fun locked(joined: Boolean): Boolean = joined && live() == null

    @Synchronized
    fun used(id: String, sentAt: Long) {
        if (this.id == id && sentAt > used) used = sentAt
    }

    fun refused(why: String) {
        // A refusal counts as session-related if its text contains any entry of SESSION_CHECKS;
        // other refusals leave the session in place.
        if (SESSION_CHECKS.any { why.contains(it) }) end()
    }

    @Synchronized
    fun end(): String? {
        val id = live(); this.id = null
        return id
    }

    companion object {
        val SESSION_CHECKS =
            listOf("session-held", "session-device", "session-ended", "session-idle")
    }
}
