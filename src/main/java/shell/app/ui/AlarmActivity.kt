package shell.app.ui

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import shell.app.R
import shell.app.Shell
import shell.app.alarm.LoudAlarm
import shell.protocol.device.Alarm

/**
 * What the loud alarm shows, and what the one button below it means ([shell.protocol.device.Alarm]).
 */
class AlarmActivity : SecureActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen, and wake the screen for it.
        setShowWhenLocked(true)
        setTurnScreenOn(true)

        // A missing extra is treated like any other cause string; only "push" and share causes
        // pick other titles.
        val cause = intent.getStringExtra(CAUSE) ?: ""
        val pushed = cause == "push"
        val share = Alarm.isShare(cause)

        val number = TextView(this).apply {
            setText(when {
                pushed -> R.string.push_alarm
                share -> R.string.alarm_share_title
                else -> R.string.alarm_title
            })
            textSize = 22f
        }
        // The explaining text is only for a plain alarm.
        val words = if (pushed || share) null else TextView(this).apply {
            setText(R.string.alarm_text)
            setPadding(0, 24, 0, 24)
        }
        // Empty until the open alarm for this cause has been found.
        val what = TextView(this).apply { setPadding(0, 0, 0, 24) }
        val stop = Button(this).apply {
            setText(R.string.silence)
            isAllCaps = false
            // Silences by the same cause the screen was opened with, then closes the screen.
            setOnClickListener { LoudAlarm.silence(this@AlarmActivity, cause); finish() }
        }

        setSecureContent(ScrollView(this).apply {
            addView(LinearLayout(this@AlarmActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(32, 16, 32, 16)
                addView(number)
                words?.let(::addView)
                addView(what)
                addView(stop)
            })
        })

        // A pushed alarm is not looked up, so its description line stays empty.
        if (pushed) return
        // Find the open alarm for this cause, mark it shown, and describe it.
        Shell.io.execute {
            val open = try {
                var found: Alarm.Open? = null
                Shell.update { st ->
                    val open = st.alarms.firstOrNull { it.cause == cause }
                    // If Alarm.shown returns null the state is kept unchanged, but the alarm still
                    // counts as found and is described.
                    if (open != null) { found = open; Alarm.shown(st, listOf(cause)) ?: st } else st
                }
                found
            } catch (e: Exception) {
                null
            }
            // The lookup runs on Shell.io, and views may only be changed on the UI thread.
            runOnUiThread {
                if (open != null) what.text = alarmWords(this@AlarmActivity, HomeModel.AlarmLine.of(open))
            }
        }
    }

    companion object { const val CAUSE = "cause" }
}

/**
 * The words for an alarm line: forks and sharing have their own text, anything else
 * shows the line's own words.
 */
fun alarmWords(context: Context, a: HomeModel.AlarmLine): String = when (a.kind) {
    "ledger" -> context.getString(R.string.alarm_fork_ledger, a.seq, a.key)
    "card" -> context.getString(R.string.alarm_fork_card, a.seq, a.key)
    "share" -> context.getString(R.string.alarm_share)
    else -> a.words ?: ""
}
