package shell.app.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import shell.app.R
import shell.app.ui.AlarmActivity
import shell.app.ui.HomeActivity
import shell.protocol.device.Alarm

// The loudest thing the device can do: an alarm-sounding channel that
// bypasses Do Not Disturb and opens full screen over a locked phone.
object LoudAlarm {

    // High importance, so the full-screen intent is allowed to open.
    const val CHANNEL = "fork-alarm"

    // Ordinary notices such as diagnostics; nothing here rings.
    const val QUIET = "diagnostics"

    // Cause and notification id for an alarm raised by a push.
    const val PUSH = "push"

    // Creating an existing channel again is harmless, so this runs before
    // every notice. Returns the alarm channel as the system now holds it.
    fun channels(context: Context): NotificationChannel {
        // Channel sound, vibration and DND bypass are fixed at first creation; after that the
        // system keeps its own copy.
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                context.getString(R.string.alarm_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                setBypassDnd(true)
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                // Alarm usage rather than notification usage.
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), attrs)
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(
                QUIET,
                context.getString(R.string.diagnostic_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        // Settings the user changed, such as sound or importance, survive the re-create above, so
        // read them from this channel, not from the values set here.
        return manager.getNotificationChannel(CHANNEL)
    }

    // What the user has granted for alarms to reach them, and which grant
    // to ask for next.
    data class Access(val notify: Boolean, val doNotDisturb: Boolean, val fullScreen: Boolean) {
        // The first missing grant, or null when all are there.
        val next: Step?
            get() = when {
                // The order is the asking order: without notifications the other two grants change
                // nothing.
                !notify -> Step.NOTIFY
                !doNotDisturb -> Step.DO_NOT_DISTURB
                !fullScreen -> Step.FULL_SCREEN
                else -> null
            }

        enum class Step { NOTIFY, DO_NOT_DISTURB, FULL_SCREEN }
    }

    fun access(context: Context): Access {
        val manager = context.getSystemService(NotificationManager::class.java)
        return Access(
            notify = manager.areNotificationsEnabled(),
            doNotDisturb = manager.isNotificationPolicyAccessGranted,
            // Full-screen intents need a separate grant from API 34 on.
            fullScreen = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
                manager.canUseFullScreenIntent(),
        )
    }

    // A loud alarm for a push, under its own id.
    fun pushAlarm(context: Context) {
        channels(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // With notifications off this returns quietly, and nothing is posted.
        if (!manager.areNotificationsEnabled()) return
        // The id is "push".hashCode(), the same id raise and silence use for the cause "push", so
        // each replaces or cancels the other.
        manager.notify(PUSH.hashCode(), loud(context, PUSH, context.getString(R.string.push_alarm), null))
    }

    fun raise(context: Context, alarm: Alarm.Open) {
        channels(context)
        // One notice per cause: raising the same cause again replaces its notice, and silence with
        // that cause cancels it.
        val id = alarm.cause.hashCode()
        // An unknown kind falls back to the generic title and text.
        val notice = if (alarm.loud) {
            loud(context, alarm.cause, when (alarm.kind) {
                "share" -> context.getString(R.string.alarm_share_title)
                "deferral" -> context.getString(R.string.alarm_deferred_title)
                else -> context.getString(R.string.alarm_title)
            }, when (alarm.kind) {
                "share" -> context.getString(R.string.alarm_share)
                "deferral" -> context.getString(R.string.alarm_deferred_text)
                else -> context.getString(R.string.alarm_text)
            })
        } else Notification.Builder(context, QUIET)
            .setSmallIcon(R.drawable.ic_shell)
            .setContentTitle(context.getString(R.string.diagnostic_title))
            .setContentText(alarm.words)
            // PRIVATE: the text stays hidden on a locked screen.
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, id, Intent(context, HomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setAutoCancel(true)
            .build()

        val manager = context.getSystemService(NotificationManager::class.java)
        // The user forbidding notifications is not something to be overruled.
        if (manager.areNotificationsEnabled()) manager.notify(id, notice)
    }

    private fun loud(context: Context, cause: String, title: String, text: String?): Notification {
        // The request code is the cause's hash, so each cause keeps its own pending intent. A
        // repeat for the same cause replaces its extras.
        val show = PendingIntent.getActivity(
            context,
            cause.hashCode(),
            Intent(context, AlarmActivity::class.java)
                .putExtra("cause", cause)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Ongoing and not auto-cancelled, so it stays until silence is called. FLAG_INSISTENT
        // repeats the sound until then, or until the shade is opened.
        val notice = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_shell)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            // The thing that wakes a locked, sleeping phone. Without it an
            // urgent notification is just a banner nobody is looking at.
            .setFullScreenIntent(show, true)
            .setContentIntent(show)
            .setAutoCancel(false)
            .setOngoing(true)
            .build()
            .apply { flags = flags or Notification.FLAG_INSISTENT }
        return notice
    }

    fun silence(context: Context, cause: String) {
        context.getSystemService(NotificationManager::class.java).cancel(cause.hashCode())
    }
}
