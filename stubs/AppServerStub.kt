/*
 * Stand-in for the driver app's server, which can't be had here: a small HTTP server on a
 * loopback address and a free port that serves the one endpoint TripTrackerService calls,
 * POST /drivers/me/location/batch with {"points":[...]}. It refuses a request without
 * "Authorization: Bearer <token>" with 401, keeps the points and the X-App-Version it received
 * for its caller to read, and answers 200 with {"accepted":N,"trackingOff":B}, where trackingOff
 * is true once its caller has switched tracking off for the driver. Any other path answers 404.
 */
package expo.modules.zagrostriptracker

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONObject

class AppServerStub(private val token: String) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  val points: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
  @Volatile var appVersion: String? = null
  @Volatile var trackingOff = false

  /** The base URL the app writes as apiUrl. */
  val url: String
    get() = "http://${server.address.address.hostAddress}:${server.address.port}"

  fun start(): AppServerStub = apply {
    server.createContext(BATCH_PATH, ::batch)
    server.start()
  }

  fun stop() = server.stop(0)

  private fun batch(exchange: HttpExchange) {
    try {
      val (code, reply) = when {
        exchange.requestMethod != "POST" || exchange.requestURI.path != BATCH_PATH ->
          404 to JSONObject().put("error", "not-found")
        exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" ->
          401 to JSONObject().put("error", "unauthorized")
        else -> {
          val received = JSONObject(exchange.requestBody.reader(Charsets.UTF_8).readText())
            .getJSONArray("points")
          for (i in 0 until received.length()) points.add(received.getJSONObject(i))
          appVersion = exchange.requestHeaders.getFirst("X-App-Version")
          200 to JSONObject().put("accepted", received.length()).put("trackingOff", trackingOff)
        }
      }
      val bytes = reply.toString().toByteArray(Charsets.UTF_8)
      exchange.responseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(code, bytes.size.toLong())
      exchange.responseBody.use { it.write(bytes) }
    } finally {
      exchange.close()
    }
  }

  companion object {
    const val BATCH_PATH = "/drivers/me/location/batch"
  }
}
