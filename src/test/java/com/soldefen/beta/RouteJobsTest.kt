/*
 * Covers route recording, voice navigation, presence reporting and the upgrade of version-1
 * databases. Route and presence runs are driven either through RouteTracking plugin calls or
 * through service intents sent with host.intent. Positions come from fix, which turns seconds
 * after start into fix timestamps. The assertions read what the services broadcast, what
 * RouteSampleStore, MobilitySampleQueue and SafetyLocationQueue hold, and what the shadowed speech
 * and audio services saw.
 */
package com.soldefen.beta

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class RouteJobsTest {
    private val host = ExampleHost()
    private val start = 1_797_000_000_000L
    /**
     * Checkpoint at 41.3830 with an 80 m radius. A fix at 41.3826 is about 44 m away and inside.
     * One at 41.3815 is about 167 m away and outside.
     */
    private val fountain = JSONObject().put("id", "fountain").put("latitude", 41.3830).put("longitude", 2.17).put("radiusM", 80)

    @After
    fun close() = host.close()

    /**
     * The longitude defaults to the fountain's, so most fixes move only north-south.
     */
    private fun fix(latitude: Double, seconds: Int, longitude: Double = 2.17) = host.fix(latitude, longitude, start + seconds * 1_000L)

    /**
     * Reads each sample's latitude in queue order.
     */
    private fun latitudes(samples: JSONArray) = (0 until samples.length()).map { samples.getJSONObject(it).getDouble("latitude") }

    @Test
    fun routeRecordsPausesUploadsAndDiscards() {
        val options = JSONObject().put("sessionId", "r1").put("checkpoints", JSONArray().put(fountain))
        // The options are copied through a string round trip, so adding the "driving" profile
        // leaves options itself unchanged for the valid start below. That profile is refused.
        assertEquals("invalid_tracking_configuration", host.call("RouteTracking.start", JSONObject(options.toString()).put("profile", "driving")).data.getString("message"))
        host.call("RouteTracking.start", options)
        fix(41.3810, 0)
        fix(41.3815, 10)
        host.call("RouteTracking.pause")
        // This fix arrives while paused and must not be recorded.
        fix(41.3820, 20)
        assertTrue(host.call("RouteTracking.resume").resolved)
        fix(41.3826, 30)
        // The first broadcast carries the first fix unchanged: position, an accuracy of 5 and the
        // exact start timestamp.
        val first = host.broadcasts.first().extras!!
        assertEquals(listOf(41.3810, 2.17, 5f, start), listOf(first.getDouble("latitude"), first.getDouble("longitude"), first.getFloat("accuracy"), first.getLong("timestamp")))
        val samples = host.call("RouteTracking.peek", JSONObject().put("sessionId", "r1")).data.getJSONArray("samples")
        // The paused fix at 41.3820 is absent; the fixes before and after the pause remain in
        // order.
        assertEquals(listOf(41.3810, 41.3815, 41.3826), latitudes(samples))
        // The idempotency key joins the session id and the local sequence, so the second stored
        // sample is r1:1.
        assertEquals("r1:1", samples.getJSONObject(1).getString("idempotencyKey"))
        val events = host.call("RouteTracking.consumeEvents").data.getJSONArray("events")
        // Only the fix at 41.3826 fell inside the fountain radius, giving one checkpoint event.
        assertEquals(listOf("fountain"), (0 until events.length()).map { events.getJSONObject(it).getString("poiId") })
        // Acknowledging r1:0 and r1:1 removes two of the three samples. The status call below
        // therefore shows one still queued.
        assertEquals(2, host.call("RouteTracking.acknowledge", JSONObject().put("idempotencyKeys", JSONArray(listOf("r1:0", "r1:1")))).data.getInt("removed"))
        // Events are acknowledged by their numeric id, not by an idempotency key.
        assertEquals(1, host.call("RouteTracking.acknowledgeEvents", JSONObject().put("ids", JSONArray().put(events.getJSONObject(0).getLong("id")))).data.getInt("removed"))
        assertEquals(1, host.call("RouteTracking.status").data.getInt("queued"))
        // Stopping with discard ends the session, empties its samples and stops the service.
        assertFalse(host.call("RouteTracking.stop", JSONObject().put("discard", true)).data.getBoolean("active"))
        assertEquals(0, host.call("RouteTracking.peek", JSONObject().put("sessionId", "r1")).data.getJSONArray("samples").length())
        assertTrue(host.services.isEmpty())
    }

    @Test
    fun navigationGuidesSpeaksAndDetectsOffRouteAndArrival() {
        // Four polyline points 0.001° (about 111 m) apart going north give about 333 m in 300 s,
        // with three spoken steps.
        val route = JSONObject()
            .put("durationSec", 300)
            .put("polyline", JSONArray((0..3).map { JSONObject().put("lat", 41.380 + it * 0.001).put("lng", 2.17) }))
            .put("steps", JSONArray(listOf("Sigue recto", "Gira a la derecha", "Llegas al destino").map { JSONObject().put("instruction", it) }))
        // Navigation is started before the route arrives, and both go to the service as intents.
        host.intent(TourismLocationService.ACTION_NAVIGATION_START)
        host.intent(TourismLocationService.ACTION_ROUTE_SET, JSONObject().put("routeJson", route.toString()))
        // The speech engine reports ready, as the device's would.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Until onInit reports success, nothing is expected to be spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The fixes are 0, about 67 and about 133 m along the route. Remaining distance falls 334,
        // 267, 200. The first maneuver is 111 m from the start, then 44 m away. Past it, the next
        // is 89 m away.
        fix(41.3800, 0)
        fix(41.3806, 2)
        fix(41.3812, 4)
        val guidance = host.broadcasts.filter { it.action == TourismLocationService.ACTION_GUIDANCE }.map { it.extras!! }
        assertEquals(listOf(334, 267, 200), guidance.map { it.getInt("remainingM") })
        assertEquals(listOf(111, 44, 89), guidance.map { it.getInt("distanceToManeuver") })
        // The expected seconds scale with the remaining share of distance: 300 × 267 / 334 ≈ 240
        // and 300 × 200 / 334 ≈ 180.
        assertEquals(listOf(300, 240, 180), guidance.map { it.getInt("remainingSec") })
        // The first step is spoken at the start and the second once the first maneuver is passed.
        // The third is not spoken yet.
        assertEquals(listOf("Sigue recto", "Gira a la derecha"), tts.spokenTextList)
        // The transient focus taken for an instruction is given back once it has been spoken.
        val audio = shadowOf(host.services.getValue(TourismLocationService::class.java).get().getSystemService(AudioManager::class.java))
        assertNotNull(audio.lastAudioFocusRequest.listener)
        assertSame(audio.lastAudioFocusRequest.listener, audio.lastAbandonedAudioFocusListener)
        (6..10 step 2).forEach { fix(41.3815, it, longitude = 2.1730) }
        val offRoute = host.broadcasts.takeLast(3).map { it.extras!!.getBoolean("offRoute") }
        // Only the third consecutive off-route fix is flagged, so one or two stray fixes do not
        // raise it.
        assertEquals(listOf(false, false, true), offRoute)
        // Repeat speaks the current instruction again before mute is applied.
        host.intent(TourismLocationService.ACTION_VOICE_REPEAT)
        host.intent(TourismLocationService.ACTION_VOICE_MUTE, JSONObject().put("muted", true))
        // 41.3829 is about 11 m short of the route's end, which counts as arrival. Being muted,
        // the service adds no speech, so the repeat is the last spoken text.
        fix(41.3829, 12)
        assertEquals(listOf("Sigue recto", "Gira a la derecha", "Gira a la derecha"), tts.spokenTextList)
        assertTrue(host.broadcasts.last().extras!!.getBoolean("arrived"))
        // A three-hour drive of 333 km keeps its whole duration at the start.
        val drive = JSONObject().put("durationSec", 10_800).put("polyline", JSONArray(listOf(41.38, 44.38).map { JSONObject().put("lat", it).put("lng", 2.17) }))
        host.intent(TourismLocationService.ACTION_ROUTE_SET, JSONObject().put("routeJson", drive.toString()))
        fix(41.38, 14)
        // At the very first point of the new route the full duration is still reported.
        assertEquals(10_800, host.broadcasts.last().extras!!.getInt("remainingSec"))
        host.intent(TourismLocationService.ACTION_NAVIGATION_STOP)
        // Stopping navigation ends the service.
        assertTrue(host.services.isEmpty())
    }

    @Test
    fun routeServiceRecordsUntilPausedAndFinishesOnStop() {
        val store = RouteSampleStore(host.app)
        // The session is opened directly in the store, with the fountain as its checkpoint, before
        // the service is started by intent.
        store.begin("r2", "walking", JSONArray().put(fountain).toString())
        host.intent(RouteTrackingService.ACTION_START)
        fix(41.3810, 0)
        fix(41.3826, 10)
        host.intent(RouteTrackingService.ACTION_PAUSE)
        fix(41.3829, 20)
        host.intent(RouteTrackingService.ACTION_RESUME)
        fix(41.3835, 30)
        // The fix at 41.3829 came during the pause and is missing.
        assertEquals(listOf(41.3810, 41.3826, 41.3835), latitudes(store.samples("r2", 10)))
        // A counter write lost in a crash doesn't stop later samples from being stored.
        host.app.getSharedPreferences("ptm_route_state", Context.MODE_PRIVATE).edit().putInt("sequence", 0).commit()
        fix(41.3840, 40)
        // Four samples: the three above plus the one taken after the counter reset.
        assertEquals(4, store.samples("r2", 10).length())
        // 41.3826 entered the fountain radius. 41.3835, about 56 m away, is inside again, yet it
        // adds no second event.
        assertEquals(1, store.events().length())
        host.intent(RouteTrackingService.ACTION_STOP)
        // The stop intent marks the stored session inactive as well as ending the service.
        assertFalse(store.state().active)
        assertTrue(host.services.isEmpty())
    }

    @Test
    fun presenceServiceReportsOutsideTheForegroundAndStops() {
        host.call("SecureSession.set", JSONObject().put("token", "t1").put("deviceToken", "d1"))
        // Presence is enabled in its store directly, and the service is then started with the
        // background app state.
        PresenceTrackingStore(host.app).setEnabled(true)
        PresenceTrackingService.start(host.app, PresenceTrackingStore.APP_BACKGROUND)
        host.pump()
        fix(41.3810, 0)
        // In the background the first fix is reported at once, giving one upload.
        assertEquals(1, host.api.mobility.size)
        // In the foreground without a safety session nothing is reported.
        PresenceTrackingService.refresh(host.app, PresenceTrackingStore.APP_FOREGROUND)
        host.pump()
        // Even 130 s later, a foreground fix leaves the mobility queue empty.
        fix(41.3820, 130)
        assertEquals(0, MobilitySampleQueue(host.app).count())
        PresenceTrackingService.stop(host.app)
        host.pump()
        assertTrue(host.services.isEmpty())
    }

    @Test
    fun version1QueuesMoveIntoTheEncryptedSchema() {
        // getDatabasePath only returns a path; the databases directory has to exist before
        // openOrCreateDatabase can create the file.
        SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath("ptm_route_queue.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE samples (id TEXT PRIMARY KEY, session_id TEXT, local_sequence INTEGER, idempotency_key TEXT, recorded_at TEXT, latitude REAL, longitude REAL, accuracy REAL, altitude REAL, speed REAL, bearing REAL)")
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, event_key TEXT, poi_id TEXT, type TEXT, idempotency_key TEXT, recorded_at TEXT, latitude REAL, longitude REAL, accuracy REAL)")
            db.execSQL("INSERT INTO samples VALUES ('a', 'r1', 0, 'r1:0', '2026-12-01T10:00:00.000Z', 41.1, 2.1, 5, NULL, 1.5, NULL)")
            db.execSQL("INSERT INTO events VALUES (7, 'r1:fountain', 'fountain', 'checkpoint_candidate', 'k7', '2026-12-01T10:01:00.000Z', 41.2, 2.2, NULL)")
            // Version 1 makes opening through RouteSampleStore run its upgrade, which is expected
            // to end at version 2.
            db.version = 1
        }
        // The directory already exists from the first database, so no mkdirs is needed here.
        SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath("ptm_safety_locations.db"), null).use { db ->
            db.execSQL("CREATE TABLE samples (id TEXT PRIMARY KEY, session_id TEXT, payload TEXT, captured_at INTEGER)")
            db.execSQL("CREATE INDEX samples_session_time ON samples(session_id, captured_at)")
            db.execSQL("INSERT INTO samples VALUES ('s-1', 'safe', '{\"sampleId\":\"s-1\"}', 5)")
            db.version = 1
        }
        val store = RouteSampleStore(host.app)
        // The migrated sample comes back with camelCase keys and recorded_at as timestamp. The
        // NULL altitude and bearing become JSON null, and an accuracy of 5 stays 5.
        assertEquals(
            "{\"id\":\"a\",\"sessionId\":\"r1\",\"localSequence\":0,\"idempotencyKey\":\"r1:0\",\"timestamp\":\"2026-12-01T10:00:00.000Z\",\"latitude\":41.1,\"longitude\":2.1,\"accuracy\":5,\"altitude\":null,\"speed\":1.5,\"bearing\":null}",
            store.samples("r1", 10).getJSONObject(0).toString(),
        )
        assertEquals("fountain", store.events().getJSONObject(0).getString("poiId"))
        // The old safety row keeps its id and payload under the same session.
        assertEquals(listOf(QueuedSafetySample("s-1", "{\"sampleId\":\"s-1\"}")), SafetyLocationQueue(host.app).pending("safe"))
        // After both upgrades, neither database may keep any table or index whose name contains
        // "legacy", and both report version 2.
        listOf(store.readableDatabase, SafetyLocationQueue(host.app).readableDatabase).forEach { db ->
            assertEquals(0, db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE name LIKE '%legacy%'", null).use { it.moveToFirst(); it.getInt(0) })
            assertEquals(2, db.version)
        }
    }
}
