package shell.app

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import shell.app.alarm.Push

/** The app's background executors, and the lock that serializes work against [forget]: each
 * [forget] begins a new life, so writers taken before it can no longer write. */
class Work(
    val io: ExecutorService,
    private val mail: ExecutorService,
) {
    private val lock = Any()

    private var life = 0L

    /** Runs [block] under the lock. */
    fun serial(block: () -> Unit) {
        synchronized(lock) { block() }
    }

    /** A writer bound to the current life: it runs its block under the lock, or throws
     * [Forgotten] once [forget] has begun a new life. */
    fun writer(): (() -> Unit) -> Unit {
        // The life is taken when the writer is made, not when it runs. A writer made before forget
        // throws even on its first use.
        val began = synchronized(lock) { life }
        return { block ->
            synchronized(lock) {
                // The check and the block share one lock hold, so forget cannot run between them.
                if (life != began) throw Forgotten()
                block()
            }
        }
    }

    /** Begins a new life under the lock and runs [remove]. */
    fun forget(remove: () -> Unit) = synchronized(lock) {
        // The count rises before removal, under the same lock, so no older writer can write during
        // or after it.
        life++
        remove()
    }

    // Whether a poll is already queued on [mail].
    private val mailQueued = AtomicBoolean(false)

    // Set when an unlocked poll was asked for since the last queued poll ran.
    private val unlockedAsked = AtomicBoolean(false)

    /** Queues [poll] on [mail] unless one is already queued. Its argument is false when an
     * unlocked poll was asked for, true otherwise. [done] runs after the poll, or at once when a
     * poll was already queued. Poll errors are swallowed. */
    fun pollSoon(locked: Boolean, poll: (Boolean) -> Unit, done: () -> Unit = {}) {
        // The flag is set before the queue check, so a caller that is folded into an already
        // queued poll still has its unlocked request seen.
        if (!locked) unlockedAsked.set(true)
        if (!mailQueued.compareAndSet(false, true)) {
            done()
            return
        }
        mail.execute {
            // This is cleared before polling, so a request made during the poll queues a fresh
            // one.
            mailQueued.set(false)
            // The flag is read and cleared at once. For example, a locked call followed by a
            // folded unlocked call gives poll(false).
            val abandon = unlockedAsked.getAndSet(false)
            try {
                poll(!abandon)
            } catch (ignored: Exception) {}
            done()
        }
    }

    /** Polls soon, then starts a background round through [Push.background]; returns its future. */
    fun wake(
        locked: Boolean,
        poll: (Boolean) -> Unit,
        waitMs: Long,
        note: Push.RoundNote,
        now: () -> Long,
        round: () -> Unit,
    ): Future<*> {
        pollSoon(locked, poll)
        return Push.background(io, waitMs, note, now, round)
    }

    /** Thrown by a writer whose life ended in [forget]. */
    class Forgotten : Exception("the phone was removed")
}
