package shell.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.SystemClock
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.messaging
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import shell.app.alarm.Push
import shell.app.keys.DeviceKeys
import shell.app.keys.OwnerAct
import shell.app.keys.RecoveryFollow
import shell.app.keys.RecoveryWaits
import shell.app.net.FirstSetup
import shell.app.net.MailCursor
import shell.app.net.MailPoller
import shell.app.net.Network
import shell.app.net.RecoveryLink
import shell.app.net.Relay
import shell.app.net.RetryJob
import shell.app.net.Tunnel
import shell.app.net.TunnelRecoveryLink
import shell.app.session.AppSession
import shell.app.session.SessionLink
import shell.app.setup.FirstSetupKeys
import shell.app.ui.OwnerPrompt
import shell.app.ui.ScreenReading
import shell.app.ui.SetupFlow
import shell.app.ui.SetupPlatform
import shell.protocol.device.Alarm
import shell.protocol.device.DeviceState
import shell.protocol.device.FileStateStore
import shell.protocol.device.LostGuard
import shell.protocol.device.Reach
import shell.protocol.device.Refused
import shell.protocol.device.Restores
import shell.protocol.device.Round
import shell.protocol.json.Json
import shell.protocol.make.OwnerKey
import shell.protocol.wire.Connection
import shell.protocol.wire.OpenedOnUse
import shell.protocol.wire.Reply

/**
 * The app's long-lived parts — the keys, the state, the connections — owned in exactly one
 * place.  An application class initialises it, each screen asks it.
 */
object Shell {
    /** Name of the [io] thread; the owner prompt refuses to wait on it. */
    const val IO_THREAD = "shell-io"

    /** General background work off the UI thread. */
    val io: ExecutorService = Executors.newSingleThreadExecutor {
        // ask() recognises the io thread only by its name.
        Thread(it, IO_THREAD)
    }

    /** Mail polling, alone on its own thread. */
    private val mail: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "shell-mail")
    }

    /** Where owner prompts are asked, apart from [io]. */
    val asking: ExecutorService = Executors.newSingleThreadExecutor {
        Thread(it, "shell-asking")
    }

    /** Where screens read off their UI thread ([offUi]). */
    val reading: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "shell-reading") }

    val atUnlock: Push.AtUnlock = Push.AtUnlock()

    /** The session orchestration, timed on uptime so wall clock changes do not affect timeouts. */
    val session: AppSession = AppSession({ SystemClock.elapsedRealtime() })

    /** The recovery link, created on first use. */
    val recoveryLink: RecoveryLink by lazy { TunnelRecoveryLink(appContext) }

    /** Serialization: anything that touches the stored state runs through here. */
    val work: Work = Work(io, mail)
    /**
     * Reading either lateinit field before init() throws UninitializedPropertyAccessException, and
     * so does every lazy store built on files.
     */
    private lateinit var appContext: Context
    private lateinit var files: File

    /** This device's keys. */
    lateinit var keys: DeviceKeys
        private set

    /** Whether Firebase is configured, so push messaging is registered.  Evaluated once in [init]. */
    private var push = false

    fun init(c: Context) {
        appContext = c.applicationContext
        files = c.filesDir
        // files is assigned first because the blocked() callback reads the state file through
        // store, which resolves against files.
        keys = DeviceKeys.of(c) { blocked() }
        // Read once, so forget() unregisters from push only when init() registered.
        push = FirebaseApp.getApps(c).isNotEmpty()
        if (push) Firebase.messaging.register()
    }

    /**
     * Runs [act] with the owner's key through [OwnerAct]: readiness is checked with [ownerReady],
     * and if the owner key is asked for again during the act, the act has lapsed.
     */
    fun <T> ownerAct(screen: Activity, act: (OwnerKey) -> T, done: (Result<T>) -> Unit) =
        OwnerAct(io, asking) { ownerReady(screen) }.run({ act(keys.owner { throw OwnerAct.Lapsed() }) }, done)

    /** The owner's key, prompting the owner on [screen] when needed. */
    fun owner(screen: Activity): OwnerKey = keys.owner { ask(screen) }

    /** Whether the owner signer is ready, prompting the owner on [screen] when needed. */
    fun ownerReady(screen: Activity): Boolean = keys.ownerSigner { ask(screen) }.ready()

    private fun ask(screen: Activity): Boolean {
        // A prompt waits on the human, so it must never block the io thread.
        check(Thread.currentThread().name != IO_THREAD) { "the owner prompt never waits on Shell.io" }
        return OwnerPrompt.ask(screen)
    }

    /** The stored device state file. */
    val store: FileStateStore by lazy { FileStateStore(File(files, "state")) }

    /** The stored device state, or null when there is none. */
    fun state(): DeviceState? = store.load()

    fun save(s: DeviceState) {
        store.write(s.bytes())
    }

    /** Run one step of state work in order behind the earlier steps. */
    fun serial(block: () -> Unit) {
        work.serial(block)
    }

    /** Read the state and, when the step changed it, write the result back.  Returns the state
     * the step produced, or null when there is no state. */
    fun update(step: (DeviceState) -> DeviceState): DeviceState? {
        // The result is set only inside the serial step, so it stays null when there is no state.
        var result: DeviceState? = null
        serial {
            val s = state() ?: return@serial
            val next = step(s)
            // Relies on DeviceState equality, so a step that returns an equal state causes no
            // write.
            if (next != s) save(next)
            result = next
        }
        return result
    }

    /** The stored reach file. */
    val reachStore: FileStateStore by lazy { FileStateStore(File(files, "reach")) }

    fun reach(): Reach = Reach.fromBytes(reachStore.read())

    /** Whether the reach paces the current state; false without state. */
    fun paced(): Boolean = state()?.let { reach().paced(it) } == true

    @Volatile
    var connect: (() -> Connection)? = null

    @Volatile
    var relay: Relay? = null

    @Volatile
    var own: Restores.Own? = null

    /** One mail poll over the relay; throws [NotConnected] without one.  Secrets are only
     * agreed when not [locked]. */
    fun pollMail(locked: Boolean): Int {
        // The relay is read once, so a relay cleared mid-poll does not affect this poll.
        val r = relay ?: throw NotConnected()
        return MailPoller(
            r,
            MailCursor(File(files, "mail-cursor")),
            { state() },
            { save(it) },
            ::own,
            keys.round,
            { now() },
            if (locked) null else keys.agreement,
            atUnlock.noting { deviceLocked() },
            { reach().blocks(it) },
            work.writer(),
        ).poll()
    }

    /** Schedule a mail poll; [done] runs once it has finished. */
    fun pollMailSoon(locked: Boolean, done: () -> Unit = {}) {
        work.pollSoon(locked, ::pollMail, done)
    }

    /** The levels, read off the UI thread ([offUi]). */
    fun levels(screen: Activity, show: (Json?) -> Unit) = offUi(screen, keys::levels, show)

    /**
     * Runs [read] on the [reading] thread and hands the result to [show] on the screen's UI
     * thread, as long as the screen is neither finishing nor destroyed.
     */
    fun <T> offUi(screen: Activity, read: () -> T, show: (T) -> Unit) {
        // The screen check runs when the result is ready, so a screen closed while reading never
        // receives it.
        ScreenReading.take(reading, read, screen::runOnUiThread, {
            !screen.isFinishing && !screen.isDestroyed
        }, show)
    }

    /**
     * Wall clock time, unlike session.now(), which runs on uptime.
     */
    fun now(): Long = System.currentTimeMillis()

    /** The first-setup flow. */
    fun setup(): SetupFlow = SetupFlow.of(files) {
        SetupFlow(FirstSetupKeys.of(files, keys), SetupPlatform(appContext))
    }

    fun deviceLocked(): Boolean = appContext.getSystemService(KeyguardManager::class.java).isDeviceLocked

    // ── the session surface (orchestration in shell.app.session, wiring here) ──

    /** Whether the session is locked, given whether a state file exists. */
    fun locked(): Boolean = session.locked(File(files, "state").exists())

    /**
     * Open the session with this owner and PIN.  Returns the whole outcome; a live session is
     * recorded with the time taken before opening.  Without state it is refused as "not-held".
     */
    fun openSession(owner: OwnerKey, pin: CharArray): SessionLink.Opened {
        val state = state() ?: throw Refused("not-held")
        // The stamp is taken before the round trip, so the session's age includes the time spent
        // opening.
        val stamp = session.now()
        val outcome = SessionLink(::call, ::now).open(state, owner, pin)
        // Only a Live outcome starts a local session; any other outcome is returned without being
        // recorded.
        if (outcome is SessionLink.Opened.Live) session.opened(outcome.id, stamp)
        return outcome
    }

    /** Ends the local session at once and tells the server in the background, best effort. */
    fun endSession() {
        // The local session ends before the server is told, so a slow or failing server call
        // cannot keep it open.
        val s = session.end() ?: return   // no session
        io.execute {
            try {
                SessionLink(::call, ::now).end(keys.round, s)
            } catch (_: Exception) {
                // best effort: a failed end is ignored
            }
        }
    }

    // ── the recovery follow (shell.app.keys; assembly here) ──

    /** A recovery follow wired to this device's files, keys and connection.  Its transport
     * is opened on use. */
    fun recoveryFollow(): RecoveryFollow = RecoveryFollow(
        RecoveryWaits(files),
        recoveryLink,
        keys,
        { keys.round },
        { Tunnel.key(files, keys) },
        ::state,
        { plan -> Network.writeWhole(File(files, "network.json"), plan) },
        { st -> serial { save(st) } },
        {
            // The network is ensured and a connection made only when the transport is first used;
            // with no connect set, that use throws NotConnected.
            OpenedOnUse { Network.ensure(appContext); connect?.invoke() ?: throw NotConnected() }
        },
        ::now,
    )

    /** Whether the reach blocks the current state; false without state. */
    fun blocked(): Boolean = state()?.let { reach().blocks(it) } == true

    fun guard() {
        // Every server call goes through here, so a device whose reach blocks its state makes no
        // calls at all.
        if (blocked()) throw LostGuard.Barred()
    }

    /** One call to the server: guarded, network ensured, owed acknowledgements sent first.
     * A successful call is recorded in the reach. */
    fun call(route: String, body: Json): Reply {
        guard()
        Network.ensure(appContext)
        val conn = connect ?: throw NotConnected()
        // Each conn() opens its own connection, closed by use.  A failed acknowledgement throws
        // before the requested call is made.
        FirstSetup.acknowledgeOwed(files, { keys.round }, ::now) { r, b -> conn().use { it.call(r, b) } }
        val reaching = conn().use { it.call(route, body) }
        // The reach is written only after the call returns, so a thrown call leaves it unchanged.
        reachStore.write(reach().answered(now(), null).bytes())
        return reaching
    }

    /**
     * Run one round against the server.  Returns its outcome, or null when there is no state or
     * nothing came of it.  When parked mail is pending and the devices changed, a mail poll is
     * scheduled.
     */
    fun round(locked: Boolean, sound: (Alarm.Open) -> Unit): Round.Outcome? {
        val before = state() ?: return null
        val previousDevices = before.devices
        // The connection opens only when the round first needs it, with owed acknowledgements sent
        // first.
        val outcome = OpenedOnUse(FirstSetup.owedFirst(files, { keys.round }, ::now) {
            (connect ?: throw NotConnected())()
        }).use { opened ->
            Round(
                keys.round, keys.agreement, keys.levels(), opened, store, reachStore,
                Round.Secrets(keys::wrapSecret, keys::unwrapSecret), ::now, sound, atUnlock.noting { deviceLocked() }, work.writer(),
            ).run(locked)
        } ?: return null
        // Both conditions are read from the state the round produced; previousDevices comes from
        // before it ran.
        if (outcome.state.parked.isNotEmpty() && outcome.state.devices != previousDevices) {
            pollMailSoon(locked)
        }
        return outcome
    }

    /**
     * Open so that callers can tell a missing connection apart from other failures.
     */
    open class NotConnected(message: String = "no connection to the safe server") : Exception(message)

    /**
     * Forget this device's pairing: end the session, stop the retry job and the network,
     * delete the keys and held data, and unregister from push.
     */
    fun forget() {
        /**
         * These take effect at once.  The deletion below waits for queued work, so no step writes
         * state after the keys and held data are gone.
         */
        session.end()
        RetryJob.keep(appContext, false)
        Network.stop()
        // Runs behind queued work.
        work.forget {
            keys.delete()
            Held.forget(files)
        }
        /**
         * Unregisters without waiting for the queued deletion to finish.
         */
        if (push) Firebase.messaging.unregister()
    }
}
