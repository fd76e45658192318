@file:JvmName("AlarmActivityKt")

package shell.app.ui

import android.content.Context
import shell.app.R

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
