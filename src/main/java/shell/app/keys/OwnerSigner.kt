package shell.app.keys

import shell.protocol.crypto.Signer

/**
 * A [Signer] that asks the owner to authenticate when [key] refuses to sign, and then signs once more.
 *
 * [needsAuth] tells whether a failure from [key] calls for authentication; [prompt] asks the owner and reports
 * whether they approved. [begin] starts using the key ahead of an act, for [ready].
 */
class OwnerSigner(
    private val key: Signer,
    private val begin: () -> Unit,
    private val needsAuth: (Exception) -> Boolean,
    private val prompt: () -> Boolean,
) : Signer {
    /** The owner was asked to unlock and did not. */
    class NotAuthenticated : Exception("the owner did not unlock the signing key")

    override val public: ByteArray get() = key.public

    override fun sign(message: ByteArray): ByteArray {
        try {
            return key.sign(message)
        } catch (e: Exception) {
            // Failures that need no authentication propagate as they are, without a prompt.
            if (!needsAuth(e)) throw e
        }
        if (!prompt()) throw NotAuthenticated()
        // After approval, a second failure propagates even if it needs authentication, so the
        // owner is prompted at most once per sign.
        return key.sign(message)
    }

    /**
     * Calls [begin], prompting the owner when it needs authentication. Returns whether the key will sign.
     */
    fun ready(): Boolean =
        try {
            begin()
            true
        } catch (e: Exception) {
            if (!needsAuth(e)) throw e
            // begin is not retried after approval; ready reports only the owner's answer.
            prompt()
        }
}
