/*
 * The state that the app and TripTrackerService share, kept in one private SharedPreferences
 * file: the app's settings, the active flag, notes for the app to read, and the persistent buffer
 * of trip points waiting to be uploaded. The buffer is a JSON array under one key; its methods are
 * synchronized so that the service's thread and the app's never lose each other's writes.
 */
package expo.modules.zagrostriptracker

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object TripTrackerState {
  private const val PREFS_NAME = "zagros-trip-tracker"
  private const val KEY_ACTIVE = "active"
  private const val KEY_BUFFER = "buffer"

  fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun isActive(context: Context): Boolean = prefs(context).getBoolean(KEY_ACTIVE, false)

  /**
   * The reason is kept as the note stopReason for the app to read.
   */
  fun deactivate(context: Context, reason: String) {
    prefs(context).edit().putBoolean(KEY_ACTIVE, false).putString("stopReason", reason).apply()
  }

  fun note(context: Context, key: String, value: String) {
    prefs(context).edit().putString(key, value).apply()
  }

  fun noteTime(context: Context, key: String) {
    prefs(context).edit().putLong(key, System.currentTimeMillis()).apply()
  }

  /**
   * ISO-8601 in UTC with milliseconds, e.g. 2026-12-16T09:30:00.000Z.
   */
  fun iso(ms: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }
      .format(Date(ms))

  @Synchronized
  fun append(context: Context, point: JSONObject) {
    writeBuffer(context, readBuffer(context) + point)
  }

  /**
   * Oldest point first.
   */
  @Synchronized
  fun readBuffer(context: Context): List<JSONObject> {
    val array = JSONArray(prefs(context).getString(KEY_BUFFER, null) ?: "[]")
    return List(array.length()) { array.getJSONObject(it) }
  }

  /**
   * Drops the points whose recordedAt is in recordedAts and keeps every other.
   */
  @Synchronized
  fun removeSent(context: Context, recordedAts: Set<String>) {
    writeBuffer(context, readBuffer(context).filterNot { it.optString("recordedAt") in recordedAts })
  }

  private fun writeBuffer(context: Context, points: List<JSONObject>) {
    prefs(context).edit().putString(KEY_BUFFER, JSONArray(points).toString()).apply()
  }
}
