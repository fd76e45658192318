package shell.app.ui

import com.yubico.yubikit.core.smartcard.SmartCardConnection
import shell.app.R
import shell.app.setup.SetupKeys
import shell.protocol.device.Refused
import shell.protocol.json.Json
import shell.protocol.json.get
import shell.protocol.json.list

/**
 * Resets a security key. The reset only runs from the held step and only when
 * the registered keys of this device could be read; any other attempt is
 * refused.
 */
class ResetModel(
    private val keys: SetupKeys,
    /** The registered keys this device knows: `null` when the read could not
     *  be trusted. */
    private val registered: List<Json>?,
) {
    /**
     * Unknown is final: next() never leaves it and run() refuses it. Start goes to Hold through
     * next(), Hold to Reset through done(), and Reset back to Hold through next() for a retry.
     */
    sealed interface Step {
        /** The registered keys could not be read. */
        data object Unknown : Step

        /** The starting state. */
        data object Start : Step

        /**
         * The only step from which run() touches the key.
         */
        data object Hold : Step

        data object Reset : Step
    }

    sealed interface Result {
        /** The reset went through. */
        data object Reset : Result

        /**
         * at is the step run() saw, so done() can drop an outcome once the step has moved on.
         */
        data class Failed(val at: Step, val e: Exception) : Result
    }

    /** The step the user is at. */
    var step: Step = if (registered == null) Step.Unknown else Step.Start
        private set

    /** The string-resource id of what just happened, or `null`. */
    var note: Int? = null
        private set

    /** The refusal reason or exception class name that [note] was made from. */
    var noteArg: String? = null
        private set

    /**
     * Replaces both note fields every time, so a move without a note clears the earlier one.
     */
    private fun go(s: Step, note: Int? = null, arg: String? = null): Step {
        step =
            s; this.note = note; this.noteArg = arg; return s
    }

    /** Start/retry -> the hold. Returns the new step. */
    fun next(): Step = if (step == Step.Start || step == Step.Reset) go(Step.Hold) else step

    /**
     * Run the reset for [step] over [connection], returning the outcome. Only
     * the held step with a readable roster resets; anything else fails with a
     * `step` refusal.
     */
    fun run(connection: SmartCardConnection): Result = try {
        val r = registered
        // Start, Reset and Unknown never reach the key. The refusal goes through the catch and
        // becomes Failed, like any other error.
        if (step != Step.Hold || r == null) throw Refused("step")
        keys.resetKey(connection, r)
        Result.Reset
    } catch (e: Exception) {
        // Every exception, the step refusal included, becomes Failed at the current step.
        Result.Failed(step, e)
    }

    /**
     * Fold [r] back into [step]. A failure at the held step stays on the hold
     * with a note naming the reason.
     */
    fun done(r: Result): Step = when (r) {
        Result.Reset -> {
            // A reset outcome counts only while still held. Otherwise the step is kept.
            if (step == Step.Hold) go(Step.Reset) else step
        }

        is Result.Failed -> {
            // A failure from an earlier step is stale, so the step and note stay as they are.
            if (step != r.at) step
            else {
                // A failure at any step other than Hold, such as the step refusal, changes nothing
                // and sets no note.
                if (step == Step.Hold) {
                    // A Refused error gives its reason. Any other error gives null, so it gets the
                    // generic words, with its class name as the argument.
                    val why = (r.e as? Refused)?.why
                    go(Step.Hold, words(why), why ?: r.e.javaClass.simpleName)
                } else step
            }
        }
    }

    companion object {
        /** The words for a failed reset. [why] is a [Refused] reason, or `null`
         * for any other failure. */
        fun words(why: String?): Int = when (why) {
            "key-registered" -> R.string.reset_key_registered
            "key-in-setup" -> R.string.reset_key_in_setup
            "key-unreadable" -> R.string.reset_key_unreadable
            else ->
                if (why != null && why.startsWith("factory-")) R.string.reset_key_not_taken
                else R.string.reset_key_failed
        }

        /** The registered keys from a state read: the `hw` lists of all anchors
         * of a held state, an empty list when there is no state, and `null` when
         * the state is unreadable or older. */
        fun registered(read: StateRead): List<Json>? = when (read) {
            is StateRead.Held ->
                read.state.anchors.flatMap { anchor -> anchor.get("hw").list ?: emptyList() }

            // No state means no registered keys, so the reset may go on. Only an unreadable or
            // older state gives null, which becomes Unknown.
            StateRead.None -> emptyList()
            is StateRead.Unreadable, StateRead.Older -> null
        }
    }
}
