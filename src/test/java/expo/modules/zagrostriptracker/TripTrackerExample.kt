package expo.modules.zagrostriptracker

import expo.modules.zagrostriptracker.TrackerHost.app
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: one short trip under Robolectric against the replacement of the app's server in
 * stubs/. Left out of the default test run; run it by name:
 * mvn -q test -Dtest=TripTrackerExample
 */
@RunWith(RobolectricTestRunner::class)
class TripTrackerExample {
  @Test
  fun recordAndUploadATrip() {
    val server = AppServerStub("example-token").start()
    try {
      println("server: ${server.url}")
      val controller = TrackerHost.startTracking(
        mapOf("apiUrl" to server.url, "token" to "example-token", "appVersion" to "1.0.0"),
      )
      // startTracking asserts that TripTrackerService.start answered true.
      println("start: true, native = ${TripTrackerState.prefs(app).getString("native", null)}")
      val notification = shadowOf(controller.get()).lastForegroundNotification
      println("notification: ${notification.extras.getString("android.title")}")
      println("running: ${TripTrackerService.running}")
      println("provider: ${TripTrackerState.prefs(app).getString("provider", null)}")

      // A short route north, one fix every 30 s, about 110 m apart.
      val t0 = System.currentTimeMillis() - 120_000
      for (i in 0 until 4) TrackerHost.fix(35.700 + i * 0.001, 51.400, t0 + i * 30_000L)
      println("points buffered: ${TripTrackerState.readBuffer(app).size}")

      TrackerHost.tick()
      println("server received: ${server.points.size} points, X-App-Version ${server.appVersion}")
      server.points.forEach { println("  $it") }
      println("buffer after upload: ${TripTrackerState.readBuffer(app).size}")

      TripTrackerService.stop(app)
      controller.destroy()
      println("running after stop: ${TripTrackerService.running}")
    } finally {
      server.stop()
    }
  }
}
