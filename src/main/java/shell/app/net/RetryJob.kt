package shell.app.net

import android.app.KeyguardManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import shell.app.ShellApp

/**
 * Runs the app's scheduled wakes: the retry, the recovery follow-up and
 * the mail wake.
 */
class RetryJob : JobService() {
  override fun onStartJob(params: JobParameters): Boolean {
    // Returning false tells the system there is no work under way for this start.
    val app = application as? ShellApp ?: return false
    when (params.jobId) {
      FOLLOW_ID, UNTIL_ID -> app.followRecovery { jobFinished(params, false) }
      // The mail wake is told whether the screen is locked.
      MAIL_ID -> app.mailWake(getSystemService(KeyguardManager::class.java).isDeviceLocked, { jobFinished(params, false) })
      else -> app.retry(getSystemService(KeyguardManager::class.java).isDeviceLocked) { jobFinished(params, false) }
    }
    // The work goes on after return; each branch calls jobFinished, without asking for a
    // reschedule, when done.
    return true
  }
  /**
   * A stopped job is not retried; it only runs again on its own schedule.
   */
  override fun onStopJob(params: JobParameters) = false

  companion object {
    enum class Plan { NONE, CANCEL, KEEP, SCHEDULE }

    /**
     * What to do about a periodic job, given what is pending. Scheduling
     * a live job id again replaces it, so a matching pending job is kept
     * rather than scheduled anew.
     */
    fun periodic(on: Boolean, pendingEvery: Long?, pendingFlex: Long?, every: Long, flex: Long): Plan = when {
      !on -> if (pendingEvery != null) Plan.CANCEL else Plan.NONE
      // Both interval and flex must match. A change in either, or nothing pending while on,
      // schedules anew.
      pendingEvery == every && pendingFlex == flex -> Plan.KEEP
      else -> Plan.SCHEDULE
    }

    /**
     * The one-shot at an absolute deadline UNTIL, judged like [periodic]
     * against what is actually pending.
     */
    fun untilWake(pendingUntil: Long?, until: Long?, now: Long): Plan = when {
      // A deadline at or before now counts as none, so any pending one is cancelled.
      until != null && until > now -> if (pendingUntil == until) Plan.KEEP else Plan.SCHEDULE
      pendingUntil != null -> Plan.CANCEL
      else -> Plan.NONE
    }

    fun atUntil(context: Context, until: Long?, now: Long) {
      val s = context.getSystemService(JobScheduler::class.java)
      // A pending job with no stored deadline counts as none, so SCHEDULE replaces it.
      val pending = s.getPendingJob(UNTIL_ID)?.extras?.getLong(UNTIL, -1L)?.takeIf { it >= 0L }
      when (untilWake(pending, until, now)) {
        Plan.CANCEL -> s.cancel(UNTIL_ID)
        // SCHEDULE comes only when until is set and later than now, so the latency is positive:
        // until 1000, now 400 gives 600 ms.
        Plan.SCHEDULE -> s.schedule(
          JobInfo.Builder(UNTIL_ID, ComponentName(context, RetryJob::class.java))
            .setMinimumLatency(until!! - now).setPersisted(true)
            .setExtras(PersistableBundle().apply { putLong(UNTIL, until) }).build(),
        )
        Plan.NONE, Plan.KEEP -> {}
      }
    }

    /** Every 15 minutes, the shortest period JobScheduler allows. */
    fun follow(context: Context, on: Boolean) = schedule(context, FOLLOW_ID, on, FOLLOW_MS, FOLLOW_EARLY_MS)

    /** The mail wake, on the same rhythm as [follow]. */
    fun mail(context: Context, on: Boolean) = schedule(context, MAIL_ID, on, FOLLOW_MS, FOLLOW_EARLY_MS)

    /** Every 30 minutes while paced. */
    fun keep(context: Context, paced: Boolean) =
      schedule(context, ID, paced, 30 * 60_000L, 10 * 60_000L)

    private fun schedule(context: Context, jobId: Int, on: Boolean, every: Long, early: Long) {
      val s = context.getSystemService(JobScheduler::class.java)
      val pending = s.getPendingJob(jobId)
      // The pending job's interval and flex are what the wanted ones are compared with.
      when (periodic(on, pending?.intervalMillis, pending?.flexMillis, every, early)) {
        Plan.CANCEL -> s.cancel(jobId)
        Plan.SCHEDULE -> s.schedule(
          JobInfo.Builder(jobId, ComponentName(context, RetryJob::class.java))
            .setPeriodic(every, early).setPersisted(true).build(),
        )
        Plan.NONE, Plan.KEEP -> {}
      }
    }

    /**
     * The ids must stay distinct: onStartJob dispatches by id, and ID falls through to retry.
     */
    const val ID = 23
    const val FOLLOW_MS = 15 * 60_000L
    /**
     * With a 15-minute period this flex lets each run fall in the last 5 minutes of it.
     */
    const val FOLLOW_EARLY_MS = 5 * 60_000L
    const val FOLLOW_ID = 35
    const val MAIL_ID = 37
    const val UNTIL_ID = 36
    private const val UNTIL = "until"
  }
}
