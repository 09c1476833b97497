/*
 * Stand-in for the app's API server, on this machine's loopback: the three endpoints the app
 * posts to, with the server's checks and answers worked out from each request. It keeps what it
 * received and prints one line per request.
 */
package com.soldefen.beta

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class ApiServerStub(private val port: Int = URI(BuildConfig.API_BASE_URL).port) {
    /** Mobility samples, safety samples and place visit events accepted so far. */
    val mobility = CopyOnWriteArrayList<JSONObject>()
    val safety = CopyOnWriteArrayList<JSONObject>()
    val events = CopyOnWriteArrayList<JSONObject>()
    /** While false, every request answers 503, as a server down for maintenance. */
    @Volatile var available = true
    private var server: HttpServer? = null

    fun start(): ApiServerStub = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/mobile/location/v2/samples/batch") { handle(it, ::mobilityBatch) }
            createContext("/api/mobile/safety/locations/batch") { handle(it, ::safetyBatch) }
            createContext("/api/mobile/background-location/events") { handle(it, ::placeEvents) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange, route: (JSONObject) -> Pair<Int, JSONObject>) {
        val (status, answer) = try {
            val authorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
            val deviceSession = exchange.requestHeaders.getFirst("X-PTM-Device-Session").orEmpty()
            when {
                !available -> 503 to JSONObject().put("error", "unavailable")
                exchange.requestMethod != "POST" -> 405 to JSONObject().put("error", "method_not_allowed")
                !authorization.startsWith("Bearer ") || authorization.length <= 7 || deviceSession.isBlank() ->
                    401 to JSONObject().put("error", "unauthorized")
                else -> route(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            }
        } catch (error: Exception) {
            400 to JSONObject().put("error", "invalid_json")
        }
        println("api ${exchange.requestMethod} ${exchange.requestURI.path} -> $status $answer")
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun mobilityBatch(body: JSONObject): Pair<Int, JSONObject> {
        val samples = body.getJSONArray("samples")
        val accepted = JSONArray()
        val rejected = JSONArray()
        for (index in 0 until samples.length()) {
            val sample = samples.getJSONObject(index)
            val id = sample.optString("sampleId")
            val reason = sampleProblem(sample)
            if (reason == null) {
                mobility += sample
                accepted.put(id)
            } else {
                rejected.put(JSONObject().put("sampleId", id).put("reason", reason))
            }
        }
        return 200 to JSONObject().put("acceptedIds", accepted).put("rejected", rejected)
    }

    private fun safetyBatch(body: JSONObject): Pair<Int, JSONObject> {
        val sessionId = body.optString("sessionId")
        if (sessionId.isBlank()) return 422 to JSONObject().put("error", "session_required")
        val samples = body.getJSONArray("samples")
        val acknowledged = JSONArray()
        for (index in 0 until samples.length()) {
            val sample = samples.getJSONObject(index)
            if (sampleProblem(sample) != null) continue
            safety += JSONObject(sample.toString()).put("sessionId", sessionId)
            acknowledged.put(sample.getString("sampleId"))
        }
        return 200 to JSONObject().put("acknowledgedIds", acknowledged)
    }

    private fun placeEvents(body: JSONObject): Pair<Int, JSONObject> {
        val list = body.getJSONArray("events")
        for (index in 0 until list.length()) {
            val event = list.getJSONObject(index)
            if (event.optString("id").isBlank() || event.optString("poiId").isBlank()) {
                return 422 to JSONObject().put("error", "invalid_event")
            }
        }
        for (index in 0 until list.length()) events += list.getJSONObject(index)
        return 202 to JSONObject().put("stored", list.length())
    }

    private fun sampleProblem(sample: JSONObject): String? = when {
        sample.optString("sampleId").isBlank() -> "sample_id_required"
        sample.optString("timestamp").isBlank() -> "timestamp_required"
        sample.optDouble("latitude", Double.NaN).let { it.isNaN() || it < -90 || it > 90 } -> "latitude_out_of_range"
        sample.optDouble("longitude", Double.NaN).let { it.isNaN() || it < -180 || it > 180 } -> "longitude_out_of_range"
        else -> null
    }
}
