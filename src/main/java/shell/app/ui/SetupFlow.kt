package shell.app.ui

import com.yubico.yubikit.core.smartcard.SmartCardConnection
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import shell.app.R
import shell.app.keys.Joining
import shell.app.keys.PhoneKeys
import shell.app.net.FirstSetup
import shell.app.net.Network
import shell.app.net.Tunnel
import shell.app.papers.Papers
import shell.app.session.SessionLink
import shell.app.setup.SetupEntry
import shell.app.setup.SetupKeys
import shell.protocol.device.Refused
import shell.protocol.make.RoundKey
import shell.protocol.make.Tap
import shell.protocol.make.Tapper

/**
 * Drives one phone setup: runs its work off the UI thread and moves
 * [SetupModel] through its steps. There is one flow per files directory,
 * and it outlives the screens attached to it.
 */
class SetupFlow(
    private val keys: SetupKeys,
    private val platform: Platform,
) {
    private val files = platform.files
    private val flight = ClaimFlight.of(files)
    val model = SetupModel(keys, { File(files, STATE).exists() }, platform.lookup)

    /**
     * The screen is read from worker threads through prompt(), so a detach must be seen there
     * without locking.
     */
    @Volatile private var screen: Screen? = null
    private var started = false
    private var consentAsked = false
    private var heldAnswer: Boolean? = null

    /** Work the screen waits on; the flow ends when it stops and nothing is open. */
    private var jobs = 0
    var ended = false
        private set

    /** What the flow needs from the app: files, executors, keys, links and the UI thread. */
    interface Platform {
        val files: File
        val lookup: String?
        val links: FirstSetup.Links
        val asking: Executor
        val io: Executor
        val reading: Executor
        val keys: PhoneKeys
        val name: String
        val anyKey: String
        fun round(): RoundKey

        /** Waits [ms] milliseconds. */
        fun pause(ms: Long)

        fun now(): Long
        fun ui(block: () -> Unit)
    }

    /** The parts of the pane that are window chrome, not flow. */
    interface Screen {
        fun draw()
        fun prompt(): Boolean
        fun consent(refused: () -> Unit, granted: () -> Unit)
        fun open(pin: CharArray, done: (Result<SessionLink.Opened>) -> Unit)
    }

    fun attach(s: Screen) {
        screen = s
        s.draw()
        // The disk is read once per flow. Later windows only redraw and join the flow.
        if (!started) {
            started = true
            start()
        }
    }

    /** The window went away. The flow ends only when it is held by nothing. */
    fun detach(s: Screen) {
        if (screen !== s) return
        screen = null
        // A consent still being asked when the window went counts as refused.
        if (model.step == SetupModel.Step.Opening && consentAsked) consented(allowed = false)
        if (atRest()) end()
    }

    private fun end() {
        ended = true
        model.end()
        // The two-argument remove takes the entry out only while it still maps to this flow. A
        // newer flow that of() made for the same path stays in place.
        flows.remove(files.absoluteFile.path, this)
    }

    /** True when no job runs and the model holds state or stands on a step that needs no further work. */
    private fun atRest(): Boolean {
        if (jobs != 0) return false
        if (model.holdsState) return true
        val s = model.step
        return s == SetupModel.Step.Code || s == SetupModel.Step.Stopped
                || s == SetupModel.Step.Resume || s == SetupModel.Step.Joined
                || s == SetupModel.Step.Done
                // A failure with nothing to retry or abandon is at rest.
                || s is SetupModel.Step.Failed && s.retry == null && s.abandon == null
    }

    /**
     * Reads what the disk holds, once, and begins the model from it; a consent
     * answer that came in before then is applied afterwards.
     */
    private fun start() = job(platform.reading) {
        val opening = try {
            flight.alone {
                val held = File(files, STATE).exists()
                // A claim still in flight counts as sending even before the sent file exists.
                val sending = File(files, SENT).exists() || flight.busy
                val kept = runCatching { FirstSetup.asked(files) }.getOrNull()
                // An entry is set aside only when nothing else on disk explains it. A failure to
                // do so is ignored, and the opening still goes on.
                val reads = !held && !sending && kept == null
                        && SetupEntry.pending(files)
                // Nothing held, sent or asked, but an entry is pending: set it aside.
                if (reads) runCatching { setup().abandon(FirstSetup.Proof.Unsent) }
                SetupModel.Opening.of(keys, held, kept, sending, reads)
            }
        } catch (e: Exception) {
            SetupModel.Opening.failed(e)
        }
        later {
            go(model.begin(opening))
            val answer = heldAnswer
            if (answer != null) {
                heldAnswer = null
                consentAnswered(answer)
            }
        }
    }

    fun go(s: SetupModel.Step) {
        // Steps that come back after the end are dropped, so no work starts on an ended flow.
        if (ended) return
        screen?.draw()
        when (s) {
            SetupModel.Step.Opening -> consent()
            SetupModel.Step.Asking -> ask()
            SetupModel.Step.Refreshing -> refresh()
            SetupModel.Step.Signing -> sign()
            SetupModel.Step.Sending -> send()
            SetupModel.Step.AgainSigning -> againSign()
            SetupModel.Step.SendingAgain -> sendAgain()
            SetupModel.Step.Resuming -> resume()
            else -> {}
        }
    }

    /**
     * Sets the offered first setup aside with the proof the model holds. With
     * no proof, only a held state is reported.
     */
    fun abandon() {
        val proof = model.proof
        // With no proof, nothing is sent. A held state is reported as a refusal, and otherwise the
        // call does nothing.
        if (proof == null) {
            if (File(files, STATE).exists()) {
                go(model.failed(Refused("state-held")))
            }
            return
        }
        job(platform.io) {
            val result = runCatching {
                flight.alone {
                    // A claim in flight cannot be abandoned.
                    if (flight.busy) throw FirstSetup.InFlight()
                    setup().abandon(proof)
                }
            }
            later { go(result.fold({ model.abandoned() }, { model.failed(it) })) }
        }
    }

    private fun consent() {
        val v = screen
        if (v == null) {
            openRefused()
            return
        }
        consentAsked = true
        v.consent(refused = { consented(allowed = false) }, granted = { consented(allowed = true) })
    }

    private fun consented(allowed: Boolean) {
        // Only the first answer to a consent counts. The refused and granted callbacks, detach and
        // consentAnswered may each arrive, and later ones do nothing.
        if (!consentAsked) return
        consentAsked = false
        if (allowed) open() else openRefused()
    }

    /**
     * The answer may come from a window that exists before the disk could say
     * what is asked: held until it can.
     */
    fun consentAnswered(allowed: Boolean) {
        when (model.step) {
            // Before start() has read the disk, the step is not known yet. The answer is kept and
            // replayed right after begin().
            SetupModel.Step.Starting -> heldAnswer = allowed
            SetupModel.Step.Opening -> consented(allowed)
            SetupModel.Step.Resume -> if (allowed) go(model.resume())
            else -> {}
        }
    }

    private fun joining(): Joining = Joining(platform.keys, { SetupEntry.held(files) }) { prompt() }

    /** The one unlock gate every secret read goes through: the pane while it is up. */
    internal fun prompt(): Boolean = screen?.prompt() ?: false

    private fun ask() {
        val code = model.code ?: return
        val ip = model.ip ?: return
        // A recorded ask wins; one recorded for another code is refused.
        // Otherwise the model's ask is kept, or a new one is asked and kept.
        val kept = model.ask
        job(platform.asking) {
            val asked = try {
                val recorded = FirstSetup.asked(files)
                when {
                    // A recorded ask wins over the model's ask, but only for the same code.
                    recorded != null && recorded.code != code -> throw Refused("ask-kept")

                    recorded != null -> recorded.ask

                    kept != null -> {
                        FirstSetup.keepAsk(files, code, ip, kept)
                        kept
                    }

                    else -> joining().setupAsk(code, "owner") { ask ->
                        FirstSetup.clearLeftovers(files)
                        FirstSetup.keepAsk(files, code, ip, ask)
                    }
                }
            } catch (e: Exception) {
                later { go(model.failed(e)) }
                return@job
            }
            // This is platform.ui, not later, so it does not end the job. The later posted by the
            // io task below ends it, so each ask job ends exactly once.
            platform.ui { model.asked(asked) }
            platform.io.execute {
                try {
                    val offered = setup().ask(code, ip, asked)
                    later { go(model.offered(offered, File(files, PHRASE).isFile)) }
                } catch (e: Exception) {
                    later { go(model.failed(e)) }
                }
            }
        }
    }

    /** Refreshes the offered setup. */
    private fun refresh() = job(platform.io) {
        val result = runCatching { setup().refresh() }
        later { go(result.fold({ model.refreshed(it) }, { model.failed(it) })) }
    }

    private fun sign() {
        val offered = model.offered ?: return
        // With no PIN taken, the step fails at once and no job is started.
        val pin = model.takePin() ?: return go(model.failed(Refused("pin")))
        job(platform.asking) {
            try {
                val key = platform.keys.owner { prompt() }
                val phone =
                    joining().setupPhone(platform.name, Tunnel.publicOf(platform.links.wireGuard()))
                val prepared = setup().prepare(offered, phone, key, pin)
                val names = prepared.taps.map { tap -> model.nameOf(tap.allow) ?: platform.anyKey }
                later { go(model.prepared(prepared, names)) }
            } catch (e: Exception) {
                // On failure the PIN is zeroed here, before the failure is posted.
                pin.fill('\u0000')
                later { go(model.failed(e)) }
            }
        }
    }

    /** Signs the setup again, with the owner key and a freshly refreshed offer. */
    private fun againSign() {
        val pin = model.takePin() ?: return go(model.failed(Refused("pin")))
        job(platform.asking) {
            try {
                val setup = setup()
                val key = platform.keys.owner { prompt() }
                val again = setup.again(setup.refresh(), key, pin)
                later {
                    val name = model.nameOf(again.tap.allow) ?: platform.anyKey
                    go(model.againMade(again, name))
                }
            } catch (e: Exception) {
                pin.fill('\u0000')
                // The agains count is read on the worker thread, because it reads from disk. A
                // read that fails counts as 0.
                val agains = agains()
                later { go(model.failed(e, agains)) }
            }
        }
    }

    /** Sends the setup signed again, against the offer the record holds. */
    private fun sendAgain() {
        val (again, signature) = model.againSent ?: return
        claim {
            try {
                val setup = setup()
                // The offer is read from the record at the moment of sending.
                val offered = FirstSetup.asked(files)?.offered
                    ?: throw Refused("not-asked")
                setup.sendAgain(offered, again, signature, platform.round())
                val served = fill()
                later { go(model.answered(served)) }
            } catch (e: Exception) {
                claimEnded(e)
            }
        }
    }

    /** Runs the asked tap on the tapper and reports the outcome to the model. */
    fun tap(index: Int, tapper: () -> Tapper) {
        val asked = model.tapAsked(index) ?: return
        // The tap runs on the caller's thread, and only its outcome is posted to the UI thread.
        val tapped = runCatching { Tap.over(asked.digest, asked.allow, tapper()) }
        platform.ui {
            tapped.onSuccess { allow -> go(model.tapped(index, allow)) }
            tapped.exceptionOrNull()?.let {
                go(model.tapFailed(index, R.string.setup_tap_failed, it.javaClass.simpleName))
            }
        }
    }

    /**
     * Carries out what the controller just answered and reports it back - the
     * step machine lives in [SetupModel]. The screen only holds the wire.
     */
    fun key(connection: Result<SmartCardConnection>) {
        // The step is captured before runKey, so a failure is reported against the step that was
        // asked.
        val step = model.step
        val result = connection.fold(
            onSuccess = { model.runKey(it) },
            onFailure = { SetupModel.KeyResult.Failed(step, it as? Exception ?: Exception(it)) },
        )
        platform.ui { go(model.keyDone(result)) }
    }

    /** Sends the prepared setup with its taps; refuses to run without a recorded ask. */
    private fun send() {
        val offered = model.offered ?: return
        val prepared = model.prepared ?: return
        val taps = model.taps
        claim {
            try {
                if (FirstSetup.asked(files) == null) throw Refused("not-asked")
                setup().send(offered, prepared, taps, platform.round())
                val served = fill()
                later { go(model.answered(served)) }
            } catch (e: Exception) {
                claimEnded(e)
            }
        }
    }

    private fun resume() = claim {
        try {
            // With a state already held, no resume is sent; only the fill is read.
            if (!File(files, STATE).exists()) setup().resume(platform.round())
            val served = fill()
            later { go(model.answered(served)) }
        } catch (e: Exception) {
            claimEnded(e)
        }
    }

    /** Reports a failed claim together with the number of agains on record. */
    private fun claimEnded(e: Exception) {
        val agains = agains()
        later { go(model.failed(e, agains)) }
    }

    private fun agains(): Int = runCatching { FirstSetup.agains(files) }.getOrDefault(0)

    private fun open() {
        val pin = model.takeResumePin() ?: return go(model.failed(Refused("pin")))
        val v = screen
        if (v == null) {
            // With no window to open through, the PIN is zeroed and the step fails as not routed.
            pin.fill('\u0000')
            return go(model.failed(Network.NotRouted()))
        }
        // Counted by hand, because the job ends in the callback's later, not through job().
        // Without this, a detach during the open could end the flow while it is still waiting.
        jobs++
        v.open(pin) { result ->
            pin.fill('\u0000')
            later {
                go(
                    result.fold(
                        onSuccess = { model.opened(it) { fill() } },
                        onFailure = { model.failed(Network.why(it)) },
                    ),
                )
            }
        }
    }

    private fun openRefused() {
        model.takeResumePin()?.fill('\u0000')
        go(model.failed(Network.NotRouted()))
    }

    private fun fill(): Papers.Fill? = FirstSetup.fill(files, platform.lookup)

    private fun setup() = FirstSetup(
        links = platform.links,
        keys = keys,
        files = files,
        now = platform::now,
        pause = platform::pause,
    )

    /**
     * The count rises before posting, so a detach that comes in between never sees the flow at
     * rest. Each run must finish through later exactly once, or the flow never ends.
     */
    private fun job(on: Executor, run: () -> Unit) {
        jobs++
        try {
            on.execute { run() }
        } catch (e: RuntimeException) {
            // A dead executor never posts the completion: undone here.
            jobs--
            throw e
        }
    }

    /** Runs a setup claim through the claim flight, counted as a job. */
    private fun claim(run: () -> Unit) {
        jobs++
        try {
            flight.start(platform.io, run)
        } catch (e: RuntimeException) {
            jobs--
            throw e
        }
    }

    /**
     * Delivered on the UI thread; each delivery ends one job, and a flow with
     * no window ends once it is at rest.
     */
    private fun later(block: () -> Unit) = platform.ui {
        try {
            block()
        } finally {
            jobs--
        }
        // Only a flow with no window ends here. The job count is lowered in the finally block
        // before the check, so the delivery that finishes the last job can end the flow even if
        // its block threw.
        if (screen == null && !ended && atRest()) end()
    }

    companion object {
        private const val STATE = "state"
        private const val SENT = "setup-sent"
        private const val PHRASE = "device-phrase"

        /**
         * The flow for a disk. Exactly one, however many windows appear over
         * it: the flow owns the asking, the ask it started, and the ending.
         */
        private val flows = ConcurrentHashMap<String, SetupFlow>()

        /** The live flow for this disk, or the one a window just started. */
        fun of(files: File, make: () -> SetupFlow): SetupFlow =
            flows.compute(files.absoluteFile.path) { _, flow ->
                if (flow == null || flow.ended) make() else flow
            }!!
    }
}
