/*
 * Drives uploads end to end: the host records fixes or appends points, and a tick posts the buffer
 * to an AppServerStub on loopback. Each test then reads what the server received and what stayed
 * in the buffer and in the notes.
 */
package expo.modules.zagrostriptracker

import expo.modules.zagrostriptracker.TrackerHost.app
import expo.modules.zagrostriptracker.TrackerHost.fix
import expo.modules.zagrostriptracker.TrackerHost.startTracking
import expo.modules.zagrostriptracker.TrackerHost.tick
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripTrackerUploadTest {
  /**
   * Each test instance gets its own server on a free port, and stopServer shuts it after the test.
   */
  private val server = AppServerStub("driver-token").start()
  private val prefs get() = TripTrackerState.prefs(app)
  private val t0 = 1_765_000_000_000L

  @After
  fun stopServer() = server.stop()

  private fun settings(apiUrl: String = server.url, token: String = "driver-token") =
    mapOf("apiUrl" to apiUrl, "token" to token, "appVersion" to "2.3.0")

  @Test
  fun tickUploadsTheBuffer() {
    startTracking(settings())
    fix(35.7, 51.4, t0)
    fix(35.701, 51.4, t0 + 30_000)
    tick()

    assertEquals(listOf(TripTrackerState.iso(t0), TripTrackerState.iso(t0 + 30_000)), server.points.map { it.getString("recordedAt") })
    assertEquals("2.3.0", server.appVersion)
    assertTrue(TripTrackerState.readBuffer(app).isEmpty())
    assertTrue(prefs.getLong("lastUploadAt", 0) > 0)
  }

  @Test
  fun aTickSendsAtMostFiveChunksOf200() {
    startTracking(settings())
    // 1001 points, one second apart: five chunks of 200 take 1000, so only the one at i = 1000, t0
    // + 1_000_000, remains.
    for (i in 0 until 1_001L) {
      TripTrackerState.append(app, JSONObject().put("recordedAt", TripTrackerState.iso(t0 + i * 1_000)))
    }
    tick()

    assertEquals(1_000, server.points.size)
    assertEquals(TripTrackerState.iso(t0 + 1_000_000), TripTrackerState.readBuffer(app).single().getString("recordedAt"))
  }

  @Test
  fun refusedUploads() {
    // A refused chunk stays buffered and tracking goes on.
    val notFound = startTracking(settings(apiUrl = server.url + "/v0"))
    fix(35.7, 51.4, t0)
    tick()
    assertEquals("http-404", prefs.getString("lastError", null))
    assertEquals(1, TripTrackerState.readBuffer(app).size)
    assertTrue(TripTrackerService.running)
    notFound.destroy()

    // A wrong token is answered 401, which ends tracking.
    val refused = startTracking(settings(token = "old-token"))
    tick()
    assertEquals("http-401", prefs.getString("lastError", null))
    assertFalse(TripTrackerState.isActive(app))
    assertTrue(shadowOf(refused.get()).isStoppedBySelf)
    assertTrue(server.points.isEmpty())
    // Android destroys a service that stopped itself.
    refused.destroy()

    // The server switched tracking off: the points are taken, then tracking ends.
    server.trackingOff = true
    val switchedOff = startTracking(settings())
    tick()
    // This one point is the fix buffered in the first part, still kept through the 404 and the
    // 401.
    assertEquals(1, server.points.size)
    assertFalse(TripTrackerState.isActive(app))
    assertTrue(shadowOf(switchedOff.get()).isStoppedBySelf)
  }
}
