package shell.app.keys

import java.util.concurrent.Executor

/**
 * Runs one owner-signed act off the caller's thread.
 *
 *   - [ready] is asked on [asking]; when it throws, or answers false, the act does not run and [done] gets the
 *     failure.
 *   - The act itself runs on [work]. An act that throws [Lapsed] is asked again, up to [ASKS] asks in all, and then
 *     fails as [OwnerSigner.NotAuthenticated].
 */
class OwnerAct(
    private val work: Executor,
    private val asking: Executor,
    private val ready: () -> Boolean,
) {
    /**
     * The signing key's authorization ran out before the act signed. The act is asked again rather than failed.
     */
    class Lapsed : Exception("the signing key's window ran out before the act signed")

    companion object {
        /**
         * Counts every ask including the first, so the act runs at most three times; a third
         * Lapsed fails as NotAuthenticated.
         */
        const val ASKS = 3
    }

    /** Runs [act] once [ready] allows it and delivers its outcome to [done]. */
    fun <T> run(
        act: () -> T,
        done: (Result<T>) -> Unit,
    ) {
        // The first ask counts as one.
        ask(act, done, asked = 1)
    }

    private fun <T> ask(
        act: () -> T,
        done: (Result<T>) -> Unit,
        asked: Int,
    ) {
        asking.execute {
            val granted =
                try {
                    ready()
                } catch (e: Exception) {
                    // When ready throws, done receives that exception on the asking thread and the
                    // act never runs.
                    done(Result.failure(e))
                    return@execute
                }
            if (!granted) {
                done(Result.failure(OwnerSigner.NotAuthenticated()))
                return@execute
            }
            work.execute {
                val outcome =
                    try {
                        Result.success(act())
                    } catch (lapsed: Lapsed) {
                        if (asked < ASKS) {
                            // Goes back through asking, so ready is checked again before the act
                            // reruns. done is not called for this attempt, so it still fires once
                            // per run.
                            ask(act, done, asked + 1)
                            return@execute
                        }
                        Result.failure(OwnerSigner.NotAuthenticated())
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                done(outcome)
            }
        }
    }
}
