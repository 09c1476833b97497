/*
 * Drives the app's callable plugins through one ExampleHost per test and checks their JSON replies
 * and side effects. Each test calls plugin methods by their "Plugin.method" name with JSON
 * arguments, and feeds timestamped GPS fixes with host.fix. It then reads back the stored queues,
 * the unique periodic work, the running services and the shadowed activity. The helpers place,
 * configure and periodicWork all share the one host field, which close shuts after every test.
 */
package com.soldefen.beta

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowInsets
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONArray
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
class PluginJobsTest {
    /**
     * Fixed epoch base in milliseconds for fix timestamps. Tests add offsets of whole minutes to
     * it, so cooldown windows are measured from a known point.
     */
    private val start = 1_797_000_000_000L
    private val host = ExampleHost()

    @After
    fun close() = host.close()

    /**
     * Every place shares longitude 2.17 and differs only by latitude. At these latitudes, 0.01° is
     * about 1.1 km, so the default 100 m fences never overlap.
     */
    private fun place(id: String, latitude: Double, radius: Double = 100.0) = JSONObject()
        .put("poiId", id).put("name", "Place $id").put("municipalitySlug", "town")
        .put("latitude", latitude).put("longitude", 2.17).put("radiusM", radius)

    /**
     * Wraps the places in {"places": [...]}. With no arguments it sends an empty array rather than
     * omitting the key.
     */
    private fun configure(vararg places: JSONObject) =
        host.call("BackgroundGeofencing.configure", JSONObject().put("places", JSONArray(places.toList())))

    /**
     * single() throws unless exactly one WorkInfo exists for that unique name, so this also
     * asserts that the work was never duplicated.
     */
    private fun periodicWork() = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("ptm-background-location-periodic").get().single().state

    @Test
    fun mainActivityRegistersTheFourCallablePlugins() {
        // The expected list is in registration order, so adding or reordering a plugin breaks this
        // assertion.
        assertEquals(
            listOf(BackgroundGeofencingPlugin::class.java, RouteTrackingPlugin::class.java, SecureSessionPlugin::class.java, VideoDisplayPlugin::class.java),
            host.registeredPlugins(),
        )
        // Both status calls must resolve with no prior configuration, permission or session.
        assertTrue(host.call("BackgroundGeofencing.check").resolved)
        assertTrue(host.call("RouteTracking.status").resolved)
    }

    @Test
    fun sessionTokensAreSetReadAndCleared() {
        // A whitespace-only token counts as missing and is refused with a message rather than
        // stored.
        assertEquals("token_required", host.call("SecureSession.set", JSONObject().put("token", " ")).data.getString("message"))
        assertTrue(host.call("SecureSession.set", JSONObject().put("token", "t1").put("deviceToken", "d1")).resolved)
        // The comparison is by serialized string, so it also fixes the key order token, then
        // deviceToken.
        assertEquals("{\"token\":\"t1\",\"deviceToken\":\"d1\"}", host.call("SecureSession.get").data.toString())
        host.call("SecureSession.clear")
        // After clear, get still resolves, with an empty object rather than an error.
        assertEquals("{}", host.call("SecureSession.get").data.toString())
    }

    @Test
    fun videoDisplayTurnsToLandscapeWithoutBarsAndBack() {
        val decor = host.activity.window.decorView
        // Entering reports landscape, asks for sensor landscape and hides the status bar. Exiting
        // below reverses all three.
        assertEquals(true, host.call("VideoDisplay.enter").data.getBoolean("landscape"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
        assertFalse(decor.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
        assertEquals(false, host.call("VideoDisplay.exit").data.getBoolean("landscape"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, host.activity.requestedOrientation)
        assertTrue(decor.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()))
    }

    @Test
    fun configureNeedsBackgroundPermissionThenStartsEverything() {
        host.revoke(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Without background location, configure rejects even a single valid place.
        assertEquals("background_location_permission_required", configure(place("a", 41.38)).data.getString("message"))
        host.grant(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // 101 places spaced 0.01° apart. The expected count of 100 means one place beyond that
        // number is left unregistered.
        val status = configure(*Array(101) { place("p$it", 41.0 + it * 0.01) })
        assertEquals(100, status.data.getInt("registeredCount"))
        assertTrue(status.data.getBoolean("enabled") && status.data.getBoolean("presenceEnabled"))
        // The activity is in front during the test, so the presence store records the app as
        // FOREGROUND.
        assertEquals("FOREGROUND", PresenceTrackingStore(host.app).appState())
        // The services map holds a controller per service class; get() yields the live service,
        // whose shadow must show a foreground notification.
        val service = host.services.getValue(TourismLocationService::class.java).get()
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork())
        // An empty list keeps presence but turns passive places off.
        assertFalse(configure().data.getBoolean("enabled"))
    }

    @Test
    fun placeVisitIsQueuedOnceAndUploaded() {
        // Session tokens are set first, since the visit below is expected to reach host.api.
        host.call("SecureSession.set", JSONObject().put("token", "t1").put("deviceToken", "d1"))
        configure(place("museum", 41.40), place("park", 41.50))
        // The museum sits at 41.40. A fix at 41.39 is about 1.1 km south, outside its 100 m. The
        // fix at 41.4001 is about 11 m away, inside it. The park at 41.50 is never reached.
        host.fix(41.39, 2.17, start)
        host.fix(41.4001, 2.17, start + 60_000L)
        assertEquals(listOf("museum"), host.api.events.map { it.getString("poiId") })
        // Leaving and entering again within the cooldown queues nothing.
        host.fix(41.39, 2.17, start + 120_000L)
        host.fix(41.4001, 2.17, start + 180_000L)
        // Still the single museum event from the first entry.
        assertEquals(1, host.api.events.size)
        // The uploaded visit no longer waits in the local queue.
        assertEquals(0, BackgroundLocationQueue(host.app).pending().length())
    }

    @Test
    fun clearTurnsEverythingOffAndEmpties() {
        configure(place("museum", 41.40))
        host.call("BackgroundGeofencing.startSafety", JSONObject().put("sessionId", "s1"))
        host.call("BackgroundGeofencing.enqueueSos", JSONObject().put("id", "sos-1").put("payload", JSONObject().put("kind", "fall")))
        val status = host.call("BackgroundGeofencing.clear").data
        // Everything tied to places, presence and safety is reported off or zero. The global SOS
        // entry enqueued above is still counted as 1, so clear leaves that queue alone.
        assertEquals(
            "{\"foregroundGranted\":true,\"backgroundGranted\":true,\"enabled\":false,\"presenceEnabled\":false,\"registeredCount\":0,\"safetyEnabled\":false,\"sosActive\":false,\"safetyQueued\":0,\"globalSosQueued\":1}",
            status.toString(),
        )
        // The periodic work is cancelled rather than removed, so periodicWork still finds exactly
        // one entry.
        assertEquals(WorkInfo.State.CANCELLED, periodicWork())
        assertTrue(host.services.isEmpty())
        // A fix inside the former museum fence after clear must queue nothing.
        host.fix(41.4001, 2.17, start)
        assertEquals(0, BackgroundLocationQueue(host.app).pending().length())
    }

    @Test
    fun safetyCallOpensTheDialerForValidNumbersOnly() {
        // A number written without the leading + is refused.
        assertEquals("invalid_phone_number", host.call("BackgroundGeofencing.openSafetyCall", JSONObject().put("number", "600 123 456")).data.getString("message"))
        // Surrounding spaces are trimmed. The reply reports USER_VISIBLE because ACTION_DIAL only
        // opens the dialer with the number filled in, and the call is left to the user.
        val result = host.call("BackgroundGeofencing.openSafetyCall", JSONObject().put("number", " +34600123456 ")).data
        assertEquals("{\"opened\":true,\"mode\":\"USER_VISIBLE\"}", result.toString())
        val dial = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:+34600123456"), dial.data)
    }

    @Test
    fun globalSosQueueKeepsOrderAndCounts() {
        // An entry without a payload is refused before anything is queued.
        assertEquals("invalid_sos_queue_payload", host.call("BackgroundGeofencing.enqueueSos", JSONObject().put("id", "x")).data.getString("message"))
        host.call("BackgroundGeofencing.enqueueSos", JSONObject().put("id", "a").put("payload", JSONObject().put("n", 1)))
        // The queue orders by enqueue time in milliseconds.
        Thread.sleep(2)
        // The reply carries the queue size after the insert.
        assertEquals(2, host.call("BackgroundGeofencing.enqueueSos", JSONObject().put("id", "b").put("payload", JSONObject().put("n", 2))).data.getInt("queued"))
        // Peek returns the items in enqueue order with their payloads and removes nothing.
        assertEquals(
            "{\"items\":[{\"id\":\"a\",\"payload\":{\"n\":1}},{\"id\":\"b\",\"payload\":{\"n\":2}}],\"queued\":2}",
            host.call("BackgroundGeofencing.peekSos").data.toString(),
        )
        // Of the ids "a", "" and "zz", only "a" exists, so removed is 1. The blank and unknown ids
        // are ignored without an error.
        assertEquals(
            "{\"removed\":1,\"queued\":1}",
            host.call("BackgroundGeofencing.acknowledgeSos", JSONObject().put("ids", JSONArray(listOf("a", "", "zz")))).data.toString(),
        )
        // The status call reports the same count as the acknowledge reply.
        assertEquals(1, host.call("BackgroundGeofencing.check").data.getInt("globalSosQueued"))
    }

    @Test
    fun bootRestoresFencesWorkAndService() {
        // A configured museum fence must come back after the simulated reboot below.
        configure(place("museum", 41.40))
        // A reboot drops fences, work and services.
        BackgroundGeofenceManager(host.app).clear()
        BackgroundLocationWorker.cancel(host.app)
        host.services.values.forEach { it.destroy() }
        host.services.clear()
        // An unrelated system broadcast must not restart anything.
        host.broadcast("android.intent.action.TIME_SET")
        assertTrue(host.services.isEmpty())
        // Only boot completion re-enqueues the periodic work and restarts the location service.
        host.broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork())
        assertTrue(TourismLocationService::class.java in host.services)
        host.fix(41.4001, 2.17, start)
        // One visit is queued by the restored fence. No session tokens are set in this test, and
        // the visit stays pending here.
        assertEquals(1, BackgroundLocationQueue(host.app).pending().length())
    }
}
