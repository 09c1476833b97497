/*
 * Feeds timed GPS fixes through ExampleHost and checks the location service's rules by counting
 * SAMPLE broadcasts, route events and reported presence samples. Fix times are offsets in seconds
 * from one start instant, and the host moves the clock to each fix before delivering it.
 */
package com.soldefen.beta

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationRulesTest {
    /**
     * A fresh host per test, since each test gets its own instance, closed in the After method.
     */
    private val host = ExampleHost()
    private val start = 1_797_000_000_000L

    @After
    fun close() = host.close()

    /**
     * Longitude stays at 2.17, so only latitude sets the distance: 0.001 degrees is about 111 m.
     */
    private fun fix(latitude: Double, seconds: Int, accuracy: Float = 5f, speed: Float? = null) =
        host.fix(latitude, 2.17, start + seconds * 1_000L, accuracy, speed)

    /**
     * Counts SAMPLE broadcasts only, leaving out GUIDANCE.
     */
    private fun samples() = host.broadcasts.count { it.action == TourismLocationService.ACTION_LOCATION }

    @Test
    fun checkpointNeedsTheWholeAccuracyCircleInsideItsRadius() {
        val store = RouteSampleStore(host.app)
        // One checkpoint, "gate", given no radius of its own.
        store.begin("r3", "walking", JSONArray().put(JSONObject().put("id", "gate").put("latitude", 41.3830).put("longitude", 2.17)).toString())
        host.intent(TourismLocationService.ACTION_START)
        // 50 m away accuracy 35 m reaches past the 80 m default radius; 42 m away 20 m does not.
        fix(41.38255, 0, accuracy = 35f)
        assertEquals(0, store.events().length())
        fix(41.38262, 10, accuracy = 20f)
        assertEquals(1, store.events().length())
    }

    @Test
    fun reportsAreSpacedByMovementAndVotesSwitchTheProfile() {
        host.call("SecureSession.set", JSONObject().put("token", "t1").put("deviceToken", "d1"))
        PresenceTrackingStore(host.app).setEnabled(true)
        host.intent(TourismLocationService.ACTION_START, JSONObject().put("appState", "CLOSED"))
        // Counts samples sent and still queued, so the total doesn't depend on the upload
        // succeeding.
        fun reports() = host.api.mobility.size + MobilitySampleQueue(host.app).count()
        fix(41.3800, 0)
        // Standing still reports every 600 s or 100 m.
        fix(41.3805, 310)
        assertEquals(1, reports())
        // 620 s since the first report passes 600 s.
        fix(41.3805, 620)
        assertEquals(2, reports())
        // A speed of 1.5 m/s or more means moving: reports every 120 s or 50 m, fixes every 60 s.
        fix(41.3805, 930, speed = 2f)
        // 0.0006 degrees is about 67 m, past 50 m after only 70 s. This gives the fourth report,
        // and all five fixes produce a sample.
        fix(41.3811, 1_000)
        assertEquals(4, reports())
        assertEquals(5, samples())
    }

    @Test
    fun sosOutranksNavigation() {
        SafetyTrackingStore(host.app).apply { start("s1"); setSosActive(true) }
        host.intent(TourismLocationService.ACTION_NAVIGATION_START)
        // With SOS active, the fix 5 s after the first yields no sample.
        fix(41.3800, 0)
        fix(41.3801, 5)
        assertEquals(1, samples())
        SafetyTrackingStore(host.app).setSosActive(false)
        // The refresh makes the service re-read the cleared SOS flag.
        host.intent(TourismLocationService.ACTION_REFRESH)
        fix(41.3802, 12)
        fix(41.3803, 13)
        // Under navigation alone, fixes 1 s apart each yield a sample: one before SOS ended plus
        // these two.
        assertEquals(3, samples())
    }
}
