/*
 * Turns each location fix into a JSON sample with battery and network state, queues it for
 * mobility upload and, while a safety session is active, for the safety queue, then tries to send
 * both queues. Rows leave a queue only when the server lists their ids in a successful response,
 * so failed uploads are retried on later calls. Mobility uploads are throttled by a flush time
 * kept in shared preferences, while the safety queue is sent on every call. Network errors come
 * back from postJson as status 0 and count as failure.
 */
package com.soldefen.beta

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LivePresenceReporter(context: Context) {
    private val appContext = context.applicationContext
    private val vault = SecureSessionVault(context)
    private val safetyStore = SafetyTrackingStore(context)
    private val safetyQueue = SafetyLocationQueue(context)
    private val mobilityQueue = MobilitySampleQueue(context)
    /**
     * Holds only "last_flush", the epoch milliseconds of the last mobility batch the server
     * accepted.
     */
    private val syncPrefs = context.getSharedPreferences("ptm_mobility_sync", Context.MODE_PRIVATE)

    /**
     * Returns false without queuing anything if either token is missing; otherwise true only when
     * both flushes succeed or are skipped.
     */
    fun report(location: Location, appState: String): Boolean {
        val session = vault.get()
        val token = session.token ?: return false
        val deviceToken = session.deviceToken ?: return false
        val payload = samplePayload(location, appState)
        // The sample is queued before any upload, so a failed POST keeps it for the next call;
        // both queues get the same sampleId, so each server's ids match their rows.
        mobilityQueue.enqueue(payload.getString("sampleId"), payload.toString(), location.time)
        val safetySessionId = safetyStore.sessionId()
        val safetyOk = if (safetyStore.enabled() && !safetySessionId.isNullOrBlank()) {
            safetyQueue.enqueue(payload.getString("sampleId"), safetySessionId, payload.toString(), location.time)
            flushSafety(token, deviceToken, safetySessionId)
        } else {
            // With safety tracking off or no session id there is nothing to send, so this side
            // counts as success.
            true
        }
        // Runs even if the safety flush failed, so one endpoint failing does not hold back the
        // other queue.
        val municipalOk = flushMobility(token, deviceToken)
        return municipalOk && safetyOk
    }

    // Uploads only once enough samples are queued or the last flush is old enough.
    private fun flushMobility(token: String, deviceToken: String): Boolean {
        val now = System.currentTimeMillis()
        val lastFlush = syncPrefs.getLong("last_flush", 0L)
        // Example: 10 rows queued and the last flush 60 s ago skips the upload and returns true;
        // 25 rows or 120 s elapsed sends a batch. The default of 0 means the first call with rows
        // always uploads.
        if (mobilityQueue.count() < 25 && now - lastFlush < 2 * 60_000L) return true
        // At most 100 rows per request; the rest wait for a later call.
        val rows = mobilityQueue.pending(100)
        if (rows.isEmpty()) return true
        val samples = JSONArray().apply { rows.forEach { put(JSONObject(it.payload)) } }
        val (status, body) = postJson(
            RuntimeEnvironment.apiUrl("/api/mobile/location/v2/samples/batch"),
            JSONObject().put("samples", samples),
            token,
            deviceToken,
        )
        // Any non-2xx status, including 0, leaves rows queued and last_flush unchanged, so the
        // time check lets the next call retry.
        if (status !in 200..299) return false
        return try {
            val json = JSONObject(body)
            val ids = mutableListOf<String>()
            val accepted = json.optJSONArray("acceptedIds") ?: JSONArray()
            for (index in 0 until accepted.length()) ids += accepted.getString(index)
            val rejected = json.optJSONArray("rejected") ?: JSONArray()
            // Rejected samples are acknowledged too, so they leave the queue instead of being
            // resent; any parse error, such as an entry without sampleId, returns false and
            // acknowledges nothing.
            for (index in 0 until rejected.length()) ids += rejected.getJSONObject(index).getString("sampleId")
            mobilityQueue.acknowledge(ids)
            // Advanced only after a 2xx response has been parsed.
            syncPrefs.edit().putLong("last_flush", now).apply()
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun flushSafety(token: String, deviceToken: String, sessionId: String): Boolean {
        // Only rows for this session id are sent, with no cap on the batch size.
        val rows = safetyQueue.pending(sessionId)
        if (rows.isEmpty()) return true
        val samples = JSONArray().apply { rows.forEach { put(JSONObject(it.payload)) } }
        val (status, body) = postJson(
            RuntimeEnvironment.apiUrl("/api/mobile/safety/locations/batch"),
            JSONObject().put("sessionId", sessionId).put("samples", samples),
            token,
            deviceToken,
        )
        if (status !in 200..299) return false
        return try {
            val acknowledged = JSONObject(body).optJSONArray("acknowledgedIds") ?: JSONArray()
            // Rows missing from acknowledgedIds stay queued and are resent on the next call.
            safetyQueue.acknowledge((0 until acknowledged.length()).map(acknowledged::getString))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the status and body; any exception, such as a timeout or a failed connection,
     * becomes (0, ""), which both callers treat as failure.
     */
    private fun postJson(endpoint: String, payload: JSONObject, token: String, deviceToken: String): Pair<Int, String> = try {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15_000
        connection.readTimeout = 20_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("X-PTM-Device-Session", deviceToken)
        try {
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // For non-2xx codes the body is read from errorStream, which can be null, so orEmpty
            // turns that into "".
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { BufferedReader(InputStreamReader(it)).readText() }
                .orEmpty()
            code to body
        } finally {
            // Releases the connection after both a read and an error.
            connection.disconnect()
        }
    } catch (e: Exception) {
        0 to ""
    }

    /**
     * A fresh UUID each call makes every fix a new sample; accuracy, speed and bearing are left
     * out when the Location lacks them.
     */
    private fun samplePayload(location: Location, appState: String): JSONObject {
        return JSONObject()
            .put("sampleId", UUID.randomUUID().toString())
            .put("timestamp", timestamp(location.time))
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("appState", appState)
            .apply {
                if (location.hasAccuracy()) put("accuracyMeters", location.accuracy.toDouble())
                if (location.hasSpeed()) put("speedMetersPerSecond", location.speed.toDouble())
                if (location.hasBearing()) put("bearingDegrees", location.bearing.toDouble())
                val (level, charging) = battery()
                put("batteryPercent", level)
                put("batteryCharging", charging)
                put("networkType", networkType())
            }
    }

    private fun battery(): Pair<Int, Boolean> {
        // Passing a null receiver only reads the sticky battery broadcast; no receiver stays
        // registered.
        val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Example: level 45 on scale 50 gives 90; a missing level or a scale of 0 gives 0.
        val percent = if (level >= 0 && scale > 0) (level * 100 / scale).coerceIn(0, 100) else 0
        // A full battery is reported as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return percent to charging
    }

    private fun networkType(): String {
        val manager = appContext.getSystemService(ConnectivityManager::class.java)
        // No active network, or no capabilities for it, gives "OFFLINE"; Wi-Fi is checked first,
        // so a network with Wi-Fi and cellular reports "WIFI".
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "OFFLINE"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }

    private fun timestamp(epochMs: Long): String {
        // A fresh formatter each call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // the literal 'Z' is correct only because the zone is set to UTC below.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(epochMs))
    }
}
