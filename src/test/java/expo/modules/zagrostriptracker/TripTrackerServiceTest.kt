/*
 * Runs TripTrackerService under Robolectric through TrackerHost and checks it from outside: the
 * foreground notification, the notes it writes in TripTrackerState's preferences, the buffered
 * points, its location listeners and its alarm. Fixes and ticks are driven by hand, so each
 * assertion sees the service after its looper has gone idle.
 */
package expo.modules.zagrostriptracker

import android.app.AlarmManager
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtilLight
import expo.modules.zagrostriptracker.TrackerHost.app
import expo.modules.zagrostriptracker.TrackerHost.fix
import expo.modules.zagrostriptracker.TrackerHost.startTracking
import expo.modules.zagrostriptracker.TrackerHost.tick
import ir.dalvorix.driverapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class TripTrackerServiceTest {
  private val prefs get() = TripTrackerState.prefs(app)
  private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  /**
   * The fixes get a fixed time, so recordedAt can be compared with iso(t0).
   */
  private val t0 = 1_765_000_000_000L

  @Test
  fun startTrackingGoesForegroundAndRequestsUpdates() {
    val service = shadowOf(startTracking().get())

    assertEquals(TripTrackerService.NOTIFICATION_ID, service.lastForegroundNotificationId)
    val notification = service.lastForegroundNotification
    assertEquals(TripTrackerService.CHANNEL_ID, notification.channelId)
    assertEquals(R.drawable.notification_icon, notification.smallIcon.resId)
    assertTrue(TripTrackerService.running)
    assertEquals("fgs-ok", prefs.getString("native", null))
    // Without Play services shadowed as present, the service notes nogms and has exactly one GPS
    // listener.
    assertEquals("nogms", prefs.getString("provider", null))
    assertEquals(1, shadowOf(TrackerHost.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    assertNotNull(alarms.peekNextScheduledAlarm())
  }

  @Test
  @Config(shadows = [PresentPlayServices::class])
  fun fusedRequestFailingLaterFallsBackToGps() {
    startTracking()
    // The fused request fails on Play services' own thread, after requestLocationUpdates returned.
    for (i in 1..50) {
      if (prefs.getString("provider", null) == "nogms") break
      Thread.sleep(100)
      shadowOf(Looper.getMainLooper()).idle()
      TrackerHost.idleService()
    }
    // Once the fallback is noted, a GPS fix must reach the buffer.
    fix(35.7, 51.4, t0)
    assertEquals("nogms", prefs.getString("provider", null))
    assertEquals(1, TripTrackerState.readBuffer(app).size)
  }

  /** Play services counts as present, but the host has no service to bind, so it refuses requests. */
  @Implements(GooglePlayServicesUtilLight::class)
  object PresentPlayServices {
    @JvmStatic @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int =
      ConnectionResult.SUCCESS
  }

  @Test
  fun startWithoutActiveTrackingStopsItself() {
    // The service is built without startTracking, so the active flag is unset and the service ends
    // on its first start.
    val controller = Robolectric.buildService(TripTrackerService::class.java).create().startCommand(0, 1)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun startWithoutPermissionNotesTheError() {
    // Fine-location permission is not granted here.
    startTracking(permission = false)
    assertEquals("no-location-permission", prefs.getString("lastError", null))
  }

  @Test
  fun fixesReachTheBufferWithTheirFields() {
    startTracking()
    fix(35.7, 51.4, t0)

    val point = TripTrackerState.readBuffer(app).single()
    assertEquals(35.7, point.getDouble("latitude"), 1e-9)
    assertEquals(51.4, point.getDouble("longitude"), 1e-9)
    // recordedAt comes from the fix's own time, not from the clock at recording.
    assertEquals(TripTrackerState.iso(t0), point.getString("recordedAt"))
    assertEquals(5.0, point.getDouble("accuracy"), 1e-9)
    // TrackerHost.fix sets no speed, so the point has no speed key.
    assertFalse(point.has("speed"))
    assertTrue(prefs.getLong("lastKeptAt", 0) > 0)
  }

  @Test
  fun onFixFilters() {
    startTracking()
    fix(35.7, 51.4, t0)
    // About 10 m away 30 s later: standing still, dropped; about 30 m away: kept.
    fix(35.70009, 51.4, t0 + 30_000)
    assertEquals(1, TripTrackerState.readBuffer(app).size)
    fix(35.70027, 51.4, t0 + 30_000)
    assertEquals(2, TripTrackerState.readBuffer(app).size)
    // A coarse fix within the shadow window of the sharp one is dropped, even far away.
    fix(35.71, 51.4, t0 + 60_000, accuracy = 60f)
    assertEquals(2, TripTrackerState.readBuffer(app).size)
    // More than a tick older than the last kept fix: the baseline is dropped and the fix kept.
    fix(35.70027, 51.4, t0 + 30_000 - 70_000)
    assertEquals(3, TripTrackerState.readBuffer(app).size)
  }

  @Test
  fun watchdogRerequestsOnlyWhenNoFixCame() {
    startTracking()
    // No fix came during the 61 s tick, so the watchdog notes rerequestedAt.
    tick()
    assertTrue(prefs.getLong("rerequestedAt", 0) > 0)

    // Clearing the note shows whether the second tick writes it again.
    prefs.edit().remove("rerequestedAt").apply()
    fix(35.7, 51.4, t0)
    tick()
    assertFalse(prefs.contains("rerequestedAt"))
  }

  @Test
  fun stopEndsTheServiceAndItsAlarm() {
    val controller = startTracking()
    TripTrackerService.stop(app)
    assertEquals(TripTrackerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    controller.destroy()
    // Updates are removed on the service's looper, which then quits.
    TrackerHost.serviceLooper.thread.join(5_000)

    assertFalse(TripTrackerService.running)
    assertNull(alarms.peekNextScheduledAlarm())
    assertTrue(shadowOf(TrackerHost.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
  }

  @Test
  fun tickAfterDeactivateStopsTheService() {
    val controller = startTracking()
    // Only the flag is turned off; the service finds it on its next tick.
    TripTrackerState.deactivate(app, "app")
    tick()

    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    assertFalse(TripTrackerService.running)
    assertNull(alarms.peekNextScheduledAlarm())
  }
}
