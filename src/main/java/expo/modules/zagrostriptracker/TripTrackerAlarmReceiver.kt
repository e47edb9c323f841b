/*
 * Brings TripTrackerService back after the system or the user stopped it. The service schedules
 * one alarm on every start (keep-alive) and a short one when its task is swiped away; when the
 * alarm fires, this receiver starts the service again while tracking is still active.
 */
package expo.modules.zagrostriptracker

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class TripTrackerAlarmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent?) {
    if (TripTrackerState.isActive(context)) TripTrackerService.start(context)
  }

  companion object {
    const val KEEP_ALIVE_MS = 5 * 60_000L
    // One request code, so a new schedule replaces the pending alarm.
    private const val REQUEST_CODE = 31329

    private fun pendingIntent(context: Context): PendingIntent =
      PendingIntent.getBroadcast(
        context,
        REQUEST_CODE,
        Intent(context, TripTrackerAlarmReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )

    private fun alarmManager(context: Context) =
      context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * An inexact alarm that may fire while idle, so no exact-alarm permission is needed.
     */
    fun schedule(context: Context, delayMs: Long = KEEP_ALIVE_MS) {
      alarmManager(context).setAndAllowWhileIdle(
        AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + delayMs,
        pendingIntent(context),
      )
    }

    fun cancel(context: Context) {
      alarmManager(context).cancel(pendingIntent(context))
    }
  }
}
