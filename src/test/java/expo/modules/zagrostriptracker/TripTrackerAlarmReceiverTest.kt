/*
 * Checks the restart path through TripTrackerAlarmReceiver: a swiped-away task leaves a 5 s alarm,
 * and firing it restarts the service only while the active flag is set. Stopping the service
 * leaves no alarm.
 */
package expo.modules.zagrostriptracker

import android.app.AlarmManager
import android.content.Context
import android.os.SystemClock
import expo.modules.zagrostriptracker.TrackerHost.app
import expo.modules.zagrostriptracker.TrackerHost.startTracking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripTrackerAlarmReceiverTest {
  private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

  private fun deliverAlarm() {
    // Broadcasts the intent saved in the pending alarm's PendingIntent, then idles the main
    // looper, where onReceive runs.
    app.sendBroadcast(shadowOf(alarms.peekNextScheduledAlarm()!!.operation).savedIntent)
    shadowOf(android.os.Looper.getMainLooper()).idle()
  }

  @Test
  fun alarmRestartsTheServiceWhileActive() {
    startTracking().get().onTaskRemoved(null)
    assertEquals(SystemClock.elapsedRealtime() + 5_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

    deliverAlarm()
    // startTracking already took the first started intent, so this one can only come from the
    // receiver.
    assertEquals(TripTrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    TripTrackerState.deactivate(app, "app")
    deliverAlarm()
    assertNull(shadowOf(app).nextStartedService)

    TripTrackerService.stop(app)
    assertNull(alarms.peekNextScheduledAlarm())
  }
}
