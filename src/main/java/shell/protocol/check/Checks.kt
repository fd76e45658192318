package shell.protocol.check

import kotlin.jvm.Volatile

/**
 * Names of checks that are skipped; empty by default, so every check is enforced.
 *
 * Volatile so that a change made on one thread is seen by checks running on others.
 */
object Checks {
    /**
     * A read-only set, so a change replaces it whole.
     */
    @Volatile internal var off: Set<String> = emptySet()
}
