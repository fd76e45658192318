package shell.app.ui

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * One flight per files directory: its jobs run one at a time under one lock, and
 * [busy] tells whether any started job has not finished yet.
 */
class ClaimFlight private constructor() {
    private val lock = ReentrantLock()

    /** Jobs handed to [start] and not yet finished, whether waiting for the lock or running. */
    private val counted = AtomicInteger()

    val busy: Boolean get() = counted.get() > 0

    /** Runs [job] on [io] under the flight's lock; it counts as busy from now until it ends. */
    fun start(io: Executor, job: () -> Unit) {
        // Counted before the job is handed to the executor, so busy is already true while the job
        // waits in the queue.
        counted.incrementAndGet()
        try {
            io.execute {
                try {
                    // The lock is reentrant, so a job that calls alone on its own thread does not
                    // block itself.
                    lock.lock()
                    try {
                        job()
                    } finally {
                        lock.unlock()
                    }
                } finally {
                    // In the outer finally, after the unlock, so a job that throws still stops
                    // counting.
                    counted.decrementAndGet()
                }
            }
        } catch (e: RuntimeException) {
            // The executor refused the job: it will never run, so it no longer counts.
            counted.decrementAndGet()
            throw e
        }
    }

    /** Runs [job] on the calling thread under the same lock. */
    fun <T> alone(job: () -> T): T {
        // Does not change the count, so busy ignores callers running or waiting here.
        lock.lock()
        try {
            return job()
        } finally {
            lock.unlock()
        }
    }

    companion object {
        /** One flight per directory, keyed by its absolute path. */
        private val flights = ConcurrentHashMap<String, ClaimFlight>()

        /**
         * Absolute but not canonical: two paths to one directory through a link get separate
         * flights.
         */
        fun of(files: File): ClaimFlight =
            flights.computeIfAbsent(files.absoluteFile.path) { ClaimFlight() }
    }
}
