/*
 * Uploads queued background-location events to the server, one POST of up to 50 events per run. It
 * stops early when nothing is queued or the session lacks a token, sends {"events": [...]} with
 * bearer and device-session headers, and acknowledges the sent ids only on a 2xx reply. The
 * companion object starts an immediate one-time run and a six-hour periodic run, both requiring a
 * connected network; cancel stops both.
 */
package com.soldefen.beta

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BackgroundLocationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val queue = BackgroundLocationQueue(applicationContext)
        val events = queue.pending(50)
        // Success rather than retry, so an empty queue does not trigger backoff.
        if (events.length() == 0) return@withContext Result.success()
        val session = SecureSessionVault(applicationContext).get()
        // Without tokens it ends as success and acknowledges nothing, so the events stay queued
        // for a later run.
        if (session.token.isNullOrBlank() || session.deviceToken.isNullOrBlank()) return@withContext Result.success()
        val connection = try {
            val url = URL(RuntimeEnvironment.apiUrl("/api/mobile/background-location/events"))
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 20_000; doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer ${session.token}")
                setRequestProperty("X-PTM-Device-Session", session.deviceToken)
            }
        } catch (_: Exception) { return@withContext Result.retry() }
        try {
            connection.outputStream.use { it.write(JSONObject().put("events", events).toString().toByteArray()) }
            val code = connection.responseCode
            if (code in 200..299) {
                // Acknowledges exactly the ids that were sent, so events queued during the upload
                // are not removed.
                queue.acknowledge((0 until events.length()).map { events.getJSONObject(it).getString("id") })
                Result.success()
            } else if (code == 429 || code == 408 || code >= 500) Result.retry() else Result.success()
        } catch (_: Exception) { Result.retry() } finally { connection.disconnect() }
    }
    companion object {
        private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<BackgroundLocationWorker>().setConstraints(online).build()
            // APPEND_OR_REPLACE queues the new run after one already in progress, or replaces a
            // chain that failed or was cancelled, so an immediate upload is not dropped.
            WorkManager.getInstance(context).enqueueUniqueWork("ptm-background-location-now", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
        }
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<BackgroundLocationWorker>(6, TimeUnit.HOURS).setConstraints(online).build()
            // UPDATE keeps an existing periodic schedule and only updates its request, so calling
            // this on every boot does not restart the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("ptm-background-location-periodic", ExistingPeriodicWorkPolicy.UPDATE, request)
        }
        fun cancel(context: Context) { WorkManager.getInstance(context).cancelUniqueWork("ptm-background-location-now"); WorkManager.getInstance(context).cancelUniqueWork("ptm-background-location-periodic") }
    }
}
