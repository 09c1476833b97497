/*
 * Checks what reaches the server for live presence, safety sessions and queued place visits, and
 * the URL rules of RuntimeEnvironment. Positions come from walk, which feeds evenly spaced fixes
 * timed from the current clock through the host. host.api records what the server received, and
 * its available flag makes the server fail, which drives the worker's retry path. After each
 * upload the local queues are read to confirm that accepted and rejected items are gone.
 */
package com.soldefen.beta

import android.app.NotificationManager
import android.app.Notification
import android.location.Location
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {
    private val host = ExampleHost()
    private val start = System.currentTimeMillis()

    @After
    fun close() = host.close()

    /**
     * Both tokens are needed for any of the uploads below.
     */
    private fun signIn() = host.call("SecureSession.set", JSONObject().put("token", "t1").put("deviceToken", "d1"))

    /** Fixes 20 s and about 33 m apart, walking north. */
    private fun walk(from: Int, count: Int, latitudeOf: (Int) -> Double = { 41.38 + it * 0.0003 }) =
        (from until from + count).forEach { host.fix(latitudeOf(it), 2.17, start + it * 20_000L) }

    @Test
    fun livePresenceUploadsBatchesAndDropsAcceptedAndRejected() {
        signIn()
        // Presence is started straight from the plugin, without configuring places.
        host.call("BackgroundGeofencing.startPresence")
        walk(0, 1)
        // The very first sample is uploaded on its own.
        assertEquals(1, host.api.mobility.size)
        // Later samples wait for a batch of 25; the server rejects the one out of range.
        walk(1, 24) { if (it == 5) 91.0 else 41.38 + it * 0.0003 }
        assertEquals(1, host.api.mobility.size)
        walk(25, 1)
        // Fix 25 completes the batch of 25 queued samples (fixes 1 to 25). The server keeps 24 of
        // them, which with the first upload makes 25.
        assertEquals(25, host.api.mobility.size)
        // Both the accepted samples and the rejected one leave the queue.
        assertEquals(0, MobilitySampleQueue(host.app).count())
    }

    @Test
    fun withoutTokensNothingIsQueuedOrSent() {
        host.call("BackgroundGeofencing.startPresence")
        walk(0, 2)
        // Without tokens each fix is still broadcast, but none is queued or sent.
        assertEquals(2, host.broadcasts.size)
        assertEquals(0, MobilitySampleQueue(host.app).count())
        assertTrue(host.api.mobility.isEmpty())
    }

    @Test
    fun safetySessionUploadsItsSamplesAndSosChangesTheProfile() {
        signIn()
        // Safety needs a sessionId, and SOS needs a running safety session.
        assertEquals("safety_session_required", host.call("BackgroundGeofencing.startSafety").data.getString("message"))
        assertEquals("safety_session_inactive", host.call("BackgroundGeofencing.setSafetySos", JSONObject().put("active", true)).data.getString("message"))
        host.call("BackgroundGeofencing.startSafety", JSONObject().put("sessionId", "s1"))
        walk(0, 2)
        // Each fix is sent tagged with the session, and none stays queued.
        assertEquals(listOf("s1", "s1"), host.api.safety.map { it.getString("sessionId") })
        assertEquals(0, SafetyLocationQueue(host.app).count("s1"))
        assertTrue(host.call("BackgroundGeofencing.setSafetySos", JSONObject().put("active", true)).data.getBoolean("sosActive"))
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The notification text is checked verbatim, so changing its wording breaks this test.
        assertEquals("SOS activo · enviando posición de seguridad", notification.extras.getString(Notification.EXTRA_TEXT))
        // SOS reports every 15 s even without moving.
        host.fix(41.38 + 0.0003, 2.17, start + 60_000L)
        assertEquals(3, host.api.safety.size)
        // Stopping reports safety as off.
        assertFalse(host.call("BackgroundGeofencing.stopSafety").data.getBoolean("safetyEnabled"))
    }

    @Test
    fun placeVisitWorkerAcknowledgesOnSuccessAndRetriesWhenTheServerFails() {
        signIn()
        // The place and the enabled flag are set in the store directly, without the plugin.
        BackgroundLocationStore(host.app).apply {
            replacePlaces(listOf(PassivePlace("museum", "Museum", "town", 41.4, 2.17, 100f)))
            setEnabled(true)
        }
        // The id returned by enqueue is the one expected on the uploaded event.
        val id = BackgroundLocationQueue(host.app).enqueue("museum", Location("gps").apply { latitude = 41.4; longitude = 2.17; time = start })
        // Each call builds a fresh worker and runs doWork to completion.
        val worker = { runBlocking { TestListenableWorkerBuilder<BackgroundLocationWorker>(host.app).build().doWork() } }
        host.api.available = false
        // While the server fails the worker asks for a retry, and the visit stays queued.
        assertEquals(ListenableWorker.Result.retry(), worker())
        assertEquals(1, BackgroundLocationQueue(host.app).pending().length())
        host.api.available = true
        assertEquals(ListenableWorker.Result.success(), worker())
        // Once the server is back the same visit is sent, matched by id, and then removed.
        assertEquals(listOf(id), host.api.events.map { it.getString("id") })
        assertEquals(0, BackgroundLocationQueue(host.app).pending().length())
    }

    @Test
    fun runtimeEnvironmentFollowsTheBuildSettings() {
        assertEquals("beta", RuntimeEnvironment.name)
        // apiUrl puts API_BASE_URL in front of the path. "/mobile/x", which lacks the /api prefix,
        // throws instead.
        assertEquals("${BuildConfig.API_BASE_URL}/api/mobile/x", RuntimeEnvironment.apiUrl("/api/mobile/x"))
        assertThrows(IllegalArgumentException::class.java) { RuntimeEnvironment.apiUrl("/mobile/x") }
        // URLs under WEB_ORIGIN are allowed.
        assertTrue(RuntimeEnvironment.isAllowedWebUrl("${BuildConfig.WEB_ORIGIN}/tour?id=1"))
        // Null, blank, other hosts and ports, user info, localhost and an unparsable string are
        // all refused. The URL doubles as the failure message.
        listOf(null, " ", "http://127.0.0.1/", "https://127.0.0.1:18080/", "http://user@127.0.0.1:18080/", "http://localhost:18080/", "::")
            .forEach { assertFalse(it, RuntimeEnvironment.isAllowedWebUrl(it)) }
    }
}
