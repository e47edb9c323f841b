package expo.modules.zagrostriptracker

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part around the service, as the app and Android do it: the app writes its settings
 * and starts tracking, Robolectric creates the service from the started intent, the GPS provider
 * delivers fixes, and the service's looper runs its 60 s tick.
 */
object TrackerHost {
  val app: Application get() = RuntimeEnvironment.getApplication()
  val locationManager: LocationManager
    get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  fun startTracking(
    settings: Map<String, String> = emptyMap(),
    permission: Boolean = true,
  ): ServiceController<TripTrackerService> {
    val edit = TripTrackerState.prefs(app).edit().putBoolean("active", true)
    for ((key, value) in settings) edit.putString(key, value)
    edit.apply()
    if (permission) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    assertTrue(TripTrackerService.start(app))
    val before = ShadowLooper.getAllLoopers().toSet()
    val controller = Robolectric
      .buildService(TripTrackerService::class.java, shadowOf(app).nextStartedService)
      .create()
    serviceLooper = ShadowLooper.getAllLoopers().single { it !in before && it.thread.name == "zagros-trip-tracker" }
    controller.startCommand(0, 1)
    idleService()
    return controller
  }

  private var fixes = 0L

  fun fix(latitude: Double, longitude: Double, time: Long, accuracy: Float = 5f) {
    val location = Location(LocationManager.GPS_PROVIDER).also {
      it.latitude = latitude
      it.longitude = longitude
      it.time = time
      it.accuracy = accuracy
      // Robolectric rejects fixes that come faster than the requested interval.
      it.elapsedRealtimeNanos = TimeUnit.MINUTES.toNanos(++fixes)
    }
    shadowOf(locationManager).simulateLocation(location)
    idleService()
  }

  fun tick() {
    ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
    idleService()
  }

  /** The looper of the service that startTracking created last. */
  lateinit var serviceLooper: Looper
    private set

  fun idleService() = shadowOf(serviceLooper).idle()
}
