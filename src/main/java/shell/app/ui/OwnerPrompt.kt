package shell.app.ui

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import android.os.Looper
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import shell.app.R

/**
 * The owner prompt: Android's own biometric/credential confirmation, shown by the OS,
 * its result the only thing that counts. One call is one gated act.
 */
object OwnerPrompt {
    /**
     * Two minutes. After that the prompt is cancelled and the ask reads as false.
     */
    private const val WAIT_MILLIS = 120_000L

    /**
     * Asks the owner to confirm with a strong biometric or the device credential and
     * blocks until they answer. Must be called off the UI thread.
     */
    fun ask(activity: Activity): Boolean {
        // The prompt's callbacks run on the UI thread, so blocking that thread would leave no
        // answer before the timeout.
        check(Looper.myLooper() != Looper.getMainLooper()) { "the owner prompt waits off the UI thread" }
        val signal = CancellationSignal()
        // The same signal goes to authenticate, so a timeout or interruption dismisses the prompt
        // still on screen.
        return await(WAIT_MILLIS, signal::cancel) { answer ->
            activity.runOnUiThread {
                try {
                    // A finishing activity can't host the prompt, so the answer is false at once
                    // instead of after the timeout.
                    if (activity.isFinishing || activity.isDestroyed) {
                        answer(false)
                        return@runOnUiThread
                    }
                    BiometricPrompt.Builder(activity)
                        .setTitle(activity.getString(R.string.owner_prompt_title))
                        .setDescription(activity.getString(R.string.owner_prompt_text))
                        .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                        )
                        .build()
                        .authenticate(
                            signal,
                            activity.mainExecutor,
                            object : BiometricPrompt.AuthenticationCallback() {
                                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                                    answer(true)
                                }

                                // Covers the owner cancelling too. A single rejected biometric
                                // attempt is not an error, and the prompt stays open for another
                                // try.
                                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                                    answer(false)
                                }
                            },
                        )
                } catch (e: Exception) {
                    answer(false)
                }
            }
        }
    }

    /**
     * Shows a prompt through [show] and blocks until it answers. A prompt that fails to
     * show, a timeout or an interruption reads as false; the last two run [cancel].
     */
    fun await(millis: Long, cancel: () -> Unit, show: ((Boolean) -> Unit) -> Unit): Boolean {
        val future = CompletableFuture<Boolean>()
        try {
            // Only the first answer completes the future; later calls are ignored.
            show { future.complete(it) }
        } catch (e: Exception) {
            return false
        }
        return try {
            future.get(millis, TimeUnit.MILLISECONDS)!!
        } catch (e: TimeoutException) {
            cancel()
            false
        } catch (e: InterruptedException) {
            cancel()
            // Restores the interrupt flag so the caller still sees it.
            Thread.currentThread().interrupt()
            false
        }
    }
}
