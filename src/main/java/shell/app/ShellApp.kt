package shell.app

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import java.io.File
import shell.app.alarm.LoudAlarm
import shell.app.alarm.Push
import shell.app.keys.RecoveryWaits
import shell.app.net.Network
import shell.app.net.RetryJob
import shell.app.session.OnScreen
import shell.protocol.device.Alarm

/**
 * The application: starts [Shell] in the main process and joins what wakes the app — pushes,
 * scheduled jobs, the unlock and leaving the screen — to the rounds, the mail polls and the
 * recovery follow.
 */
class ShellApp : Application() {
    /** Where a failed background round leaves its note for Home. */
    val note: Push.RoundNote by lazy { Push.RoundNote(File(filesDir, Push.ROUND_NOTE)) }

    /** Each new push wake: ring when asked, sound what is unshown, poll the relay room and run a round. */
    val push: Push.Receiver = Push.Receiver({ wake ->
        Push.follow(
            Push.plan(wake, Shell.deviceLocked()),
            ring = { LoudAlarm.pushAlarm(this) },
            resound = { Shell.state()?.let { s -> Alarm.unshown(s).forEach { LoudAlarm.raise(this, it) } } },
            due = { Shell.atUnlock.mark(Shell::deviceLocked) },
            round = { locked -> Shell.work.wake(locked, Shell::pollMail, Push.WAIT_MS, note, Shell::now) { fetch(locked) } },
        )
    })

    /** Leaving the screen ends the app's session. */
    private val onScreen = OnScreen(Shell::endSession)

    override fun onCreate() {
        super.onCreate()
        MainProcess.only(getProcessName(), packageName) {
            Shell.init(this)
            Shell.atUnlock.work = { Shell.io.execute { Network.told { fetch(false) } } }
            registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) = onScreen.started()
                override fun onActivityStopped(activity: Activity) = onScreen.stopped(activity.isChangingConfigurations)
                override fun onActivityCreated(activity: Activity, saved: Bundle?) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, out: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            })
            registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == Intent.ACTION_SCREEN_OFF) onScreen.screenOff() else Shell.atUnlock.unlocked()
                }
            }, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_USER_PRESENT) })
        }
    }

    /** One round with the safe server, over the tunnel; new alarms ring. The retry job follows the reach. */
    fun fetch(locked: Boolean) {
        try {
            Network.round(locked, { Network.consented(this) }, { Shell.connect != null }, { Network.ensure(this) }) {
                Shell.round(it) { alarm -> LoudAlarm.raise(this, alarm) }
            }
        } finally {
            RetryJob.keep(this, Shell.paced())
            RetryJob.mail(this, Shell.state() != null)
        }
    }

    /** Schedules the recovery follow while a recovery is left to follow, and its wake at the wait's end. */
    fun keepFollow() {
        val waits = RecoveryWaits(filesDir)
        RetryJob.follow(this, waits.followLeft())
        RetryJob.atUntil(this, waits.keptUntil(), Shell.now())
    }

    /** One lap of the recovery follow in the background; [done] runs after it. */
    fun followRecovery(done: () -> Unit) = Shell.io.execute {
        try {
            runCatching { Shell.recoveryFollow().step() }
            keepFollow()
        } finally {
            done()
        }
    }

    /** The scheduled mail wake: one poll of the relay room; [done] runs after it. */
    fun mailWake(locked: Boolean, done: () -> Unit) = Shell.pollMailSoon(locked, done)

    /** The scheduled retry: a round in the background whose failure is noted for Home. */
    fun retry(locked: Boolean, done: () -> Unit) = Shell.io.execute {
        try {
            fetch(locked)
            note.clear()
        } catch (e: Exception) {
            note.failed(Shell.now(), e.javaClass.simpleName)
        } finally {
            done()
        }
    }
}
