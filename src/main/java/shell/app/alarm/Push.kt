package shell.app.alarm

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import shell.protocol.device.FileStateStore

// Wake-up pushes: parsing the payload, deciding what to run, and keeping
// the push token.
object Push {

    // File name of the note left by a failed background round.
    const val ROUND_NOTE = "round-failed"

    // File name the push token is kept under.
    const val TOKEN = "push-token"

    // How long a push waits for its background round before returning.
    const val WAIT_MS = 15_000L

    // A push id: 32 lowercase hex digits.
    private val ID = Regex("^[0-9a-f]{32}$")

    // `level` is 1 when the push asks for the alarm to ring, 0 otherwise.
    data class Wake(val level: Int, val id: String)

    // Exactly the keys `b` and `id`, `b` being "0" or "1" and `id` a
    // valid push id; anything else parses to null.
    fun parse(data: Map<String, String>): Wake? {
        // Any extra or missing key rejects the push, so {"b": "1", "id": ..., "x": "y"} gives
        // null.
        if (data.keys != setOf("b", "id")) return null
        val level = when (data["b"]) { "0" -> 0; "1" -> 1; else -> return null }
        // Present, since the key set was checked to be exactly b and id.
        val id = data["id"]!!
        if (!ID.matches(id)) return null
        return Wake(level, id)
    }

    data class Plan(val alarm: Boolean, val locked: Boolean) {
        val roundAtUnlock get() = locked
    }

    fun plan(wake: Wake, locked: Boolean) = Plan(wake.level == 1, locked)

    // Rings first if asked, then resounds, marks the due work for the
    // unlock when the phone is locked, and runs the round.
    fun follow(plan: Plan, ring: () -> Unit, resound: () -> Unit, due: () -> Unit, round: (orig: Boolean) -> Unit) {
        if (plan.alarm) ring()
        resound()
        // Due work is marked before the round starts, so it is in place whether or not the round
        // ends.
        if (plan.roundAtUnlock) due()
        round(plan.locked)
    }

    // Runs the round on `io`, noting success or failure, and waits for it
    // at most `waitMs`.
    fun background(
        io: ExecutorService,
        waitMs: Long,
        note: RoundNote,
        now: () -> Long,
        round: () -> Unit,
    ): Future<*> {
        val future = io.submit(Runnable {
            try {
                // Only Exception is caught and noted. An Error escapes and surfaces from get as
                // ExecutionException.
                round()
                note.clear()
            } catch (e: Exception) {
                note.failed(now(), e.javaClass.simpleName)
            }
        })
        try {
            // On timeout the future is returned still running. An interrupt or execution failure
            // from get goes to the caller.
            future.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            // Still running; it carries on in the background.
        }
        return future
    }

    fun keepToken(files: File, token: String) {
        FileStateStore(File(files, TOKEN)).write(token.toByteArray(Charsets.UTF_8))
    }

    fun token(files: File): String? =
        FileStateStore(File(files, TOKEN)).read()?.let { String(it, Charsets.UTF_8) }

    // Only drops the token if it is the one kept.
    fun dropToken(files: File, token: String) {
        // A missing token reads as null and never matches, so nothing is deleted.
        if (token(files) == token) File(files, TOKEN).delete()
    }

    // Work held until the phone is next unlocked, run at most once per mark.
    class AtUnlock {
        @Volatile
        var work: (() -> Unit)? = null

        private val due = AtomicBoolean(false)

        fun mark(isLocked: () -> Boolean) {
            // Set before the check, so a mark made while unlocked runs the work at once.
            due.set(true)
            if (!isLocked()) unlocked()
        }

        // Wraps `isLocked` so that every locked answer also marks the work.
        fun noting(isLocked: () -> Boolean): () -> Boolean = {
            val locked = isLocked()
            if (locked) mark(isLocked)
            locked
        }

        fun unlocked() {
            val work = work
            // take() is atomic, so concurrent unlocks run the work once. With no work set, the
            // mark stays for later.
            if (work != null && take()) work()
        }

        fun take(): Boolean = due.getAndSet(false)
    }

    // Hands each new wake on once, remembering the last `remember` ids.
    class Receiver(private val wake: (Wake) -> Unit, private val remember: Int = 64) {
        private val seen = ArrayDeque<String>()

        @Synchronized
        fun receive(data: Map<String, String>): Boolean {
            val wake = Push.parse(data) ?: return false
            // With remember = 64, the 65th new id evicts the oldest, and that oldest id is then
            // accepted again.
            if (seen.contains(wake.id)) return false
            seen.addLast(wake.id)
            while (seen.size > remember) seen.removeFirst()
            // Called while holding the lock, so wakes are handed on one at a time.
            this.wake(wake)
            return true
        }
    }

    // The last failed round, stored as "<at> <why>".
    class RoundNote(private val file: File) {
        fun failed(at: Long, why: String) {
            FileStateStore(file).write("$at $why".toByteArray(Charsets.UTF_8))
        }

        fun clear() {
            file.delete()
        }

        fun read(): Failed? {
            val text = FileStateStore(file).read()?.let { String(it, Charsets.UTF_8) } ?: return null
            val at = text.substringBefore(' ').toLongOrNull() ?: return null
            return Failed(at, text.substringAfter(' '))
        }

        data class Failed(val at: Long, val why: String)
    }
}
