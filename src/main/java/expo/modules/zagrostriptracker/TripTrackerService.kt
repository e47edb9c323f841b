/*
 * Runs a foreground location service that records trip points and uploads them in batches to a
 * server. Location updates come from the fused provider when Play services is present, otherwise
 * from the GPS and network providers; every fix goes to onFix, which drops redundant fixes and
 * appends the rest through TripTrackerState. A once-a-minute tick on the same background thread
 * re-requests updates when fixes stop arriving, uploads the buffer, and stops the service once
 * TripTrackerState is no longer active. Location callbacks and the tick share one looper, so
 * lastKept, lastFixAt and uploading are only touched from that thread.
 */
package expo.modules.zagrostriptracker

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class TripTrackerService : Service() {

  /**
   * Created in onCreate and quit in onDestroy; its looper receives both the location callbacks and
   * the tick.
   */
  private lateinit var thread: HandlerThread
  private lateinit var handler: Handler

  /**
   * Kept in pairs with their callback or listener so that removeUpdates can unregister whichever
   * source requestUpdates registered.
   */
  private var fused: FusedLocationProviderClient? = null
  private var fusedCallback: LocationCallback? = null
  private var manager: LocationManager? = null
  private var managerListener: LocationListener? = null

  /**
   * Baseline for the distance, standing-still and coarse-shadow filters; only updated when a point
   * is actually stored.
   */
  private var lastKept: Location? = null
  /**
   * Starts at 0, so the watchdog fires on the first tick if no fix has arrived yet.
   */
  private var lastFixAt = 0L
  /**
   * Blocks a second upload pass from starting while one is still running.
   */
  private var uploading = false

  private val tick = object : Runnable {
    override fun run() {
      if (!TripTrackerState.isActive(applicationContext)) {
        stopEverything(); return
      }
      val prefs = TripTrackerState.prefs(applicationContext)
      val intervalMs = prefs.getLong("intervalMs", DEFAULT_INTERVAL_MS)
      // Watchdog: re-request location updates when no fix has arrived for a while.
      if (System.currentTimeMillis() - lastFixAt > intervalMs * 3 + TICK_MS) {
        TripTrackerState.noteTime(applicationContext, "rerequestedAt")
        requestUpdates()
      }
      upload()
      handler.postDelayed(this, TICK_MS)
    }
  }

  override fun onCreate() {
    super.onCreate()
    thread = HandlerThread("zagros-trip-tracker").apply { start() }
    handler = Handler(thread.looper)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!TripTrackerState.isActive(applicationContext)) {
      stopEverything()
      return START_NOT_STICKY
    }
    if (!goForeground()) {
      stopSelf()
      return START_NOT_STICKY
    }
    running = true
    TripTrackerState.note(applicationContext, "native", "fgs-ok")
    handler.post { requestUpdates() }
    // Removing first means repeated start commands restart a single tick loop instead of stacking
    // several.
    handler.removeCallbacks(tick)
    handler.postDelayed(tick, TICK_MS)
    TripTrackerAlarmReceiver.schedule(applicationContext)
    return START_STICKY
  }

  override fun onDestroy() {
    running = false
    // Pending ticks and location work are cleared before the looper quits, so nothing runs after
    // teardown; updates are removed on the looper, after a tick that may be re-requesting them.
    handler.removeCallbacksAndMessages(null)
    handler.post { removeUpdates() }
    thread.quitSafely()
    super.onDestroy()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    super.onTaskRemoved(rootIntent)
    if (TripTrackerState.isActive(applicationContext)) {
      // Tracking is still active when the task is swiped away, so the receiver is scheduled with
      // 5_000L to bring the service back.
      TripTrackerAlarmReceiver.schedule(applicationContext, 5_000L)
    }
  }

  /**
   * On API 29+ the location service type is passed. A refused start is recorded and returns false,
   * and onStartCommand then stops the service.
   */
  private fun goForeground(): Boolean {
    val notification = buildNotification()
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      true
    } catch (error: Exception) {
      TripTrackerState.note(applicationContext, "native", "fgs-refused:${error.javaClass.simpleName}")
      false
    }
  }

  private fun buildNotification(): Notification {
    val context = applicationContext
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "ثبت مسیر سفر",
        NotificationManager.IMPORTANCE_LOW,
      ).apply { setShowBadge(false) }
      nm.createNotificationChannel(channel)
    }
    // If the package has no launch intent, the notification gets no tap action (contentIntent
    // stays null).
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val contentIntent = launch?.let {
      PendingIntent.getActivity(
        context,
        0,
        it,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    }
    // getIdentifier returns 0 when the drawable is missing, and the app icon is used in its place.
    val icon = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
      .takeIf { it != 0 } ?: context.applicationInfo.icon
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID)
    else Notification.Builder(context)
    return builder
      .setSmallIcon(icon)
      .setContentTitle("سفر در حال ثبت است")
      .setContentText("مسیر شما برای دفتر و مشتری ثبت می‌شود")
      .setOngoing(true)
      .setContentIntent(contentIntent)
      .build()
  }

  private fun hasPermission(): Boolean {
    val context = applicationContext
    // Either fine or coarse permission is enough to request updates.
    return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
  }

  /**
   * Only missing, invalid or disabled count as unavailable. Any other status, or an exception, is
   * treated as available; if the fused request then fails, requestUpdates falls back to
   * LocationManager.
   */
  private fun hasGms(): Boolean = try {
    val availability = GoogleApiAvailability.getInstance()
    when (availability.isGooglePlayServicesAvailable(applicationContext)) {
      ConnectionResult.SERVICE_MISSING,
      ConnectionResult.SERVICE_INVALID,
      ConnectionResult.SERVICE_DISABLED -> false
      else -> true
    }
  } catch (_: Exception) {
    true
  }

  private fun requestUpdates(fusedAllowed: Boolean = true) {
    if (!hasPermission()) {
      TripTrackerState.note(applicationContext, "lastError", "no-location-permission")
      return
    }
    // Clears any earlier registration so that a watchdog re-request does not leave two sources
    // delivering fixes.
    removeUpdates()
    val prefs = TripTrackerState.prefs(applicationContext)
    val intervalMs = prefs.getLong("intervalMs", DEFAULT_INTERVAL_MS)

    if (fusedAllowed && hasGms()) {
      val client = LocationServices.getFusedLocationProviderClient(applicationContext)
      // The fastest allowed interval is half the requested one, e.g. 10_000 ms gives 5_000 ms.
      val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
        .setMinUpdateIntervalMillis(intervalMs / 2)
        .setWaitForAccurateLocation(false)
        .build()
      val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
          for (location in result.locations) onFix(location)
        }
      }
      try {
        // Registering on the service's looper delivers onFix on the same thread as the tick.
        client.requestLocationUpdates(request, callback, thread.looper)
          // The request can also fail later (Play services outdated or refusing it); while this
          // registration is still the current one, the LocationManager path then takes over.
          .addOnFailureListener({ handler.post(it) }) { error ->
            if (fusedCallback !== callback) return@addOnFailureListener
            TripTrackerState.note(applicationContext, "lastError", "fused:${error.javaClass.simpleName}")
            requestUpdates(fusedAllowed = false)
          }
        fused = client
        fusedCallback = callback
        TripTrackerState.note(applicationContext, "provider", "fused")
        // Success skips the LocationManager path; an exception, now or from the task, falls through
        // to it.
        return
      } catch (error: Exception) {
        TripTrackerState.note(applicationContext, "lastError", "fused:${error.javaClass.simpleName}")
      }
    }

    val locationManager =
      applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val listener = object : LocationListener {
      override fun onLocationChanged(location: Location) = onFix(location)
      @Deprecated("Deprecated in Java")
      override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
      override fun onProviderEnabled(provider: String) = Unit
      override fun onProviderDisabled(provider: String) = Unit
    }
    try {
      // Without Play services, listen to GPS and network providers when they are enabled.
      if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        // A minimum distance of 0 passes every fix through, because distance filtering happens in
        // onFix.
        locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER,
          intervalMs,
          0f,
          listener,
          thread.looper,
        )
      }
      if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
        locationManager.requestLocationUpdates(
          LocationManager.NETWORK_PROVIDER,
          intervalMs,
          0f,
          listener,
          thread.looper,
        )
      }
      // Stored and reported as "nogms" even when neither provider was enabled and nothing was
      // registered.
      manager = locationManager
      managerListener = listener
      TripTrackerState.note(applicationContext, "provider", "nogms")
    } catch (error: Exception) {
      TripTrackerState.note(applicationContext, "lastError", "manager:${error.javaClass.simpleName}")
    }
  }

  /**
   * Each unregister is wrapped on its own so a failure in one still lets the other run. The fields
   * are cleared no matter what.
   */
  private fun removeUpdates() {
    try {
      fusedCallback?.let { fused?.removeLocationUpdates(it) }
    } catch (_: Exception) {
    }
    try {
      managerListener?.let { manager?.removeUpdates(it) }
    } catch (_: Exception) {
    }
    fused = null
    fusedCallback = null
    manager = null
    managerListener = null
  }

  private fun onFix(location: Location) {
    val now = System.currentTimeMillis()
    // Set before any filtering, so dropped fixes still count as signs of life for the watchdog.
    lastFixAt = now
    TripTrackerState.prefs(applicationContext).edit().putLong("lastFixAt", now).apply()

    val prefs = TripTrackerState.prefs(applicationContext)
    val minDistanceM = prefs.getFloat("minDistanceM", DEFAULT_MIN_DISTANCE_M)
    // While standing still, at most one point is kept per standingEveryMs.
    val standingEveryMs = prefs.getLong("standingEveryMs", DEFAULT_STANDING_EVERY_MS)

    // Falls back to the wall clock when the fix carries no timestamp.
    val recordedAt = if (location.time > 0) location.time else now
    // For example, with the last kept point at T, a fix at T − 70 s is more than 60 s older, so
    // previous becomes null and the fix is kept unfiltered.
    val previous = lastKept
      // A fix more than a tick older than the last kept one drops that baseline.
      ?.takeIf { recordedAt >= it.time - TICK_MS }

    // A coarse fix is dropped while a sharp one was kept within the shadow window.
    val sharp = location.hasAccuracy() && location.accuracy <= SHARP_ACCURACY_M
    // For example, a kept fix at T with 10 m accuracy followed by a 60 m fix at T + 60 s is
    // dropped, because 60 s < 120 s.
    if (previous != null && !sharp && !isCoarse(previous) &&
      recordedAt - previous.time < COARSE_SHADOW_MS
    ) {
      return
    }

    // Writing the test as !(>=) also drops the fix when the distance is NaN. A fix 10 m away 30 s
    // later is dropped, while one 30 m away is kept.
    if (previous != null &&
      recordedAt - previous.time < standingEveryMs &&
      !(metres(previous, location) >= minDistanceM)
    ) return

    lastKept = location
    val point = JSONObject()
      .put("latitude", location.latitude)
      .put("longitude", location.longitude)
      .put("recordedAt", TripTrackerState.iso(recordedAt))
    if (location.hasAccuracy()) point.put("accuracy", location.accuracy.toDouble())
    if (location.hasSpeed()) point.put("speed", location.speed.toDouble())
    if (location.hasBearing()) point.put("heading", location.bearing.toDouble())
    TripTrackerState.append(applicationContext, point)
    // Records the wall-clock time of the keep, not the fix time.
    prefs.edit().putLong("lastKeptAt", now).apply()
  }

  private fun isCoarse(location: Location) =
    !location.hasAccuracy() || location.accuracy > SHARP_ACCURACY_M

  // Haversine distance in metres.
  private fun metres(a: Location, b: Location): Double {
    // A latitude change of 0.001° gives about 2 × 6_371_000 × 8.73e-6 ≈ 111 m.
    fun rad(degrees: Double) = degrees * Math.PI / 180
    val dLat = rad(b.latitude - a.latitude)
    val dLon = rad(b.longitude - a.longitude)
    val h = sin(dLat / 2).pow(2) +
      cos(rad(a.latitude)) * cos(rad(b.latitude)) * sin(dLon / 2).pow(2)
    return 2 * 6_371_000.0 * asin(sqrt(h))
  }

  /**
   * Returns early, without changing anything, when there is no URL, no token or an empty buffer.
   */
  private fun upload() {
    if (uploading) return
    val prefs = TripTrackerState.prefs(applicationContext)
    val apiUrl = prefs.getString("apiUrl", null) ?: return
    val token = prefs.getString("token", null) ?: return
    val appVersion = prefs.getString("appVersion", null)
    val buffer = TripTrackerState.readBuffer(applicationContext)
    if (buffer.isEmpty()) return

    uploading = true
    var connection: HttpURLConnection? = null
    try {
      // Send the buffer in bounded chunks, at most MAX_BATCHES_PER_TICK per tick.
      for (chunk in buffer.chunked(MAX_BATCH).take(MAX_BATCHES_PER_TICK)) {
        val body = JSONObject().put("points", JSONArray(chunk)).toString()
        connection = (URL("$apiUrl/drivers/me/location/batch").openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 15_000
          readTimeout = 20_000
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          setRequestProperty("Authorization", "Bearer $token")
          if (appVersion != null) setRequestProperty("X-App-Version", appVersion)
        }
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = connection.responseCode
        // Stopping at the first failed chunk leaves it and every later chunk buffered for the next
        // tick.
        if (code !in 200..299) {
          // Failed batches stay buffered; the reason is recorded.
          connection.disconnect()
          TripTrackerState.note(applicationContext, "lastError", "http-$code")
          // Auth failures end tracking.
          if (code == 401 || code == 403) {
            TripTrackerState.deactivate(applicationContext, "auth-$code")
            stopEverything()
          }
          return
        }
        val responseBody = try {
          connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (_: Exception) {
          ""
        }
        connection.disconnect()
        // The sent points are identified by their recordedAt strings.
        TripTrackerState.removeSent(applicationContext, chunk.map { it.optString("recordedAt") }.toSet())
        TripTrackerState.noteTime(applicationContext, "lastUploadAt")
        // The server can ask the device to stop tracking.
        if (responseBody.contains("\"trackingOff\":true")) {
          TripTrackerState.deactivate(applicationContext, "tracking-off")
          stopEverything()
          return
        }
      }
    } catch (error: Exception) {
      connection?.disconnect()
      TripTrackerState.note(applicationContext, "lastError", "net:${error.javaClass.simpleName}")
    } finally {
      // Always cleared, so an exception cannot block every later tick.
      uploading = false
    }
  }

  /**
   * Called from the tick and from upload when tracking ends. It clears the tick and the alarm so
   * that nothing restarts the service.
   */
  private fun stopEverything() {
    running = false
    removeUpdates()
    handler.removeCallbacks(tick)
    TripTrackerAlarmReceiver.cancel(applicationContext)
    try {
      stopForeground(STOP_FOREGROUND_REMOVE)
    } catch (_: Exception) {
    }
    stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    const val CHANNEL_ID = "zagros-trip-tracker"
    /**
     * The same ID is used for startForeground, so restarts replace the one notification.
     */
    const val NOTIFICATION_ID = 31329
    const val DEFAULT_INTERVAL_MS = 10_000L
    const val DEFAULT_MIN_DISTANCE_M = 25f
    // Default heartbeat interval while standing still.
    const val DEFAULT_STANDING_EVERY_MS = 150_000L
    // Period of the watchdog and upload tick.
    private const val TICK_MS = 60_000L
    // Fixes with an accuracy worse than this are coarse.
    private const val SHARP_ACCURACY_M = 40f
    /**
     * Time after a sharp kept fix during which coarse fixes are dropped.
     */
    private const val COARSE_SHADOW_MS = 120_000L
    /**
     * Upper limits on points per request and requests per tick.
     */
    private const val MAX_BATCH = 200
    private const val MAX_BATCHES_PER_TICK = 5

    /**
     * Set in onStartCommand and cleared on stop or destroy; volatile so that callers on other
     * threads see the current value.
     */
    @Volatile
    var running = false

    /**
     * Uses startForegroundService on API 26+. Returns false and records the exception's class name
     * when the platform refuses the start.
     */
    fun start(context: Context): Boolean {
      val intent = Intent(context, TripTrackerService::class.java)
      return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
        true
      } catch (error: Exception) {
        TripTrackerState.note(context, "native", "start-refused:${error.javaClass.simpleName}")
        false
      }
    }

    /**
     * Also cancels the alarm, so the receiver does not start the service again.
     */
    fun stop(context: Context) {
      context.stopService(Intent(context, TripTrackerService::class.java))
      TripTrackerAlarmReceiver.cancel(context)
    }
  }
}
