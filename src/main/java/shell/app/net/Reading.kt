package shell.app.net

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A blocking read, given an upper bound in wall time.
 *
 * The read is raced against the caller's deadline: a caller that gives
 * up before the read has begun keeps it from ever beginning, and a read
 * that has begun is waited for to the end, however long that is.
 *
 * The state can only move away from WAITING, which is what makes the
 * race safe.
 */
internal class Reading<T>(private val read: () -> T) : Runnable {
  @Volatile private var value: T? = null
  private val state = AtomicInteger(WAITING)
  private val done = CountDownLatch(1)

  override fun run() {
    // Once begun, the read is always completed and waited for.
    if (!state.compareAndSet(WAITING, BEGUN)) return
    // Counting down in finally releases the waiter even when read throws.
    try { value = read() } finally { done.countDown() }
  }

  /** The value if it resolved inside MS; null if the caller gave up first. */
  fun result(ms: Long): T? {
    // An interrupt is never forgotten: it is restored before returning.
    var interrupted = try {
      // value is written before countDown, so it is visible once await returns true.
      if (done.await(ms, TimeUnit.MILLISECONDS)) {
        @Suppress("UNCHECKED_CAST") return value as T
      }
      false
    } catch (e: InterruptedException) {
      true
    }
    // A failed swap means run has already taken BEGUN, so the read is under way.
    if (state.compareAndSet(WAITING, GIVEN_UP)) {
      if (interrupted) Thread.currentThread().interrupt()
      return null
    }
    // The read began before the caller gave up, and once begun it is
    // waited for to the end, whatever interrupts come.
    while (true) try {
      done.await(); break
    } catch (e: InterruptedException) {
      interrupted = true
    }
    if (interrupted) Thread.currentThread().interrupt()
    @Suppress("UNCHECKED_CAST") return value as T
  }
  private companion object {
    const val WAITING = 0
    const val BEGUN = 1
    const val GIVEN_UP = 2
  }
}
