/*
 * Turns a route JSON (polyline, steps, voice instructions) into distances along the route, then
 * projects each location fix onto the polyline to pick the current step, speak due cues and
 * estimate the remaining distance and time. setRoute must run before update, which returns null
 * until at least two points are loaded. The project method stores the matched segment in
 * lastSegment, so the next search stays near the previous match. The spoken set records which cues
 * have been announced, and repeated off-route fixes raise a reroute flag at most once per 30
 * seconds.
 */
package com.soldefen.beta

import android.content.Context
import android.location.Location
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class NavigationGuidanceController(context: Context) {
    private val voice = NavigationVoiceManager(context)
    private var points: List<Point> = emptyList()
    /**
     * cumulative[i] is the distance in meters from the first point to points[i], and cumulative[0]
     * is 0.
     */
    private var cumulative: DoubleArray = doubleArrayOf()
    private var steps: List<Step> = emptyList()
    private var cues: List<Cue> = emptyList()
    private val spoken = linkedSetOf<String>()
    private var travelMode = "WALK"
    private var durationSec = 0
    /**
     * Counts consecutive fixes that are farther from the route than the threshold, and any
     * on-route fix resets it.
     */
    private var offRouteVotes = 0
    private var lastSegment = 0
    private var lastRerouteSignal = 0L
    var instruction: String = ""
        private set

    fun setRoute(json: JSONObject) {
        travelMode = json.optString("travelMode", "WALK")
        durationSec = json.optInt("durationSec", 0)
        val line = json.optJSONArray("polyline")
        points = List(line?.length() ?: 0) { i ->
            val p = line!!.getJSONObject(i); Point(p.getDouble("lat"), p.getDouble("lng"))
        }
        cumulative = DoubleArray(points.size)
        // This is built before steps because fillStepOffsets spreads missing step lengths over the
        // total route length.
        for (i in 1 until points.size) cumulative[i] = cumulative[i - 1] + haversine(points[i - 1], points[i])
        val rawSteps = json.optJSONArray("steps")
        steps = fillStepOffsets(List(rawSteps?.length() ?: 0) {
            val s = rawSteps!!.getJSONObject(it)
            // A missing offset becomes NaN so that fillStepOffsets can fill it in, except that the
            // first step's start defaults to 0.
            Step(s.optString("id", "step-$it"), s.optString("instruction"), s.optDouble("startOffsetM", if (it == 0) 0.0 else Double.NaN), s.optDouble("endOffsetM", Double.NaN))
        })
        // Steps without voice instructions fall back to a single cue with the step's own instruction.
        cues = List(rawSteps?.length() ?: 0) { i ->
            val s = rawSteps!!.getJSONObject(i)
            val array = s.optJSONArray("voiceInstructions")
            if (array != null && array.length() != 0) List(array.length()) { j ->
                val v = array.getJSONObject(j); Cue("$i-$j", v.optString("announcement"), v.optDouble("triggerOffsetM", 0.0))
            } else listOf(Cue("step-$i", s.optString("instruction"), s.optDouble("startOffsetM", steps.getOrNull(i)?.start ?: 0.0)))
        }.flatten().sortedBy { it.offset }
        spoken.clear(); lastSegment = 0; offRouteVotes = 0
        voice.setLocale(json.optString("locale", "es"))
        instruction = steps.firstOrNull()?.instruction.orEmpty()
    }

    /**
     * Emptying points makes update return null until the next setRoute.
     */
    fun clear() { points = emptyList(); steps = emptyList(); cues = emptyList(); spoken.clear(); voice.stop() }
    fun setMuted(value: Boolean) { voice.muted = value; if (value) voice.stop() }
    fun repeat() { if (instruction.isNotBlank()) voice.speak(instruction) }
    fun update(location: Location): GuidanceUpdate? {
        if (points.size < 2) return null
        val projection = project(location)
        val traveled = projection.offset.coerceIn(0.0, cumulative.last())
        // Cues well behind the current position are marked as spoken without announcing them.
        cues.filter { it.offset < traveled - 40 }.forEach { spoken.add(it.id) }
        // At most one cue is spoken per fix, once traveled is within 5 m of its offset, so a cue
        // at 200 m fires at 195 m.
        cues.firstOrNull { it.id !in spoken && traveled >= it.offset - 5 }?.let { cue -> spoken.add(cue.id); voice.speak(cue.text) }
        // A step stays current until 8 m past its end, and past every step's end the last step is
        // used.
        val current = steps.firstOrNull { traveled <= it.end + 8 } ?: steps.lastOrNull()
        instruction = current?.instruction.orEmpty()
        val toStep = max(0.0, (current?.end ?: cumulative.last()) - traveled).roundToInt()
        val remaining = max(0.0, cumulative.last() - traveled).roundToInt()
        val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else 25.0
        // Walking with 15 m accuracy gives max(20, 30) = 30 m, and driving with 10 m accuracy
        // gives 35 m.
        val threshold = maxOf(if (travelMode in setOf("DRIVE", "TWO_WHEELER")) 35.0 else 20.0, accuracy * 2)
        // A fix with accuracy worse than 100 m resets the count instead of voting.
        offRouteVotes = if (accuracy <= 100 && projection.distance > threshold) offRouteVotes + 1 else 0
        val now = System.currentTimeMillis()
        // Three consecutive off-route fixes are needed, and a new signal waits 30 s after the
        // previous one.
        val reroute = offRouteVotes >= 3 && now - lastRerouteSignal >= 30_000
        if (reroute) { lastRerouteSignal = now; offRouteVotes = 0 }
        // The ETA scales durationSec by the remaining fraction, so 600 s on a 1000 m route with
        // 250 m left gives 150 s, and the final flag marks arrival within 15 m.
        return GuidanceUpdate(instruction, toStep, remaining, if (cumulative.last() > 0) (durationSec.toDouble() * remaining / cumulative.last()).roundToInt() else 0, reroute, remaining <= 15)
    }
    fun shutdown() = voice.shutdown()

    private fun project(location: Location): Projection {
        val p = Point(location.latitude, location.longitude); var best = Projection(0.0, Double.MAX_VALUE, lastSegment)
        // The search runs from 8 segments behind to 80 ahead of the last match, clamped to valid
        // segment indices.
        for (i in (lastSegment - 8).coerceAtLeast(0)..(lastSegment + 80).coerceAtMost(points.size - 2)) {
            val candidate = segment(p, points[i], points[i + 1], cumulative[i])
            val headingPenalty = if (location.hasBearing() && location.hasSpeed() && location.speed > 1f) {
                // The heading difference is folded into 0..180 degrees, and when moving faster
                // than 1 m/s, a segment pointing more than 100 degrees off the bearing gets a 20 m
                // penalty.
                val diff = abs(((bearing(points[i], points[i + 1]) - location.bearing + 540) % 360) - 180)
                if (diff > 100) 20.0 else 0.0
            } else 0.0
            // The stored distance includes the penalty, so it also feeds the off-route check in
            // update.
            if (candidate.distance + headingPenalty < best.distance) best = candidate.copy(distance = candidate.distance + headingPenalty, segment = i)
        }
        lastSegment = best.segment; return best
    }
    private fun segment(p: Point, a: Point, b: Point, base: Double): Projection {
        // Longitude is scaled by the cosine of the mid-latitude so the flat dot product
        // approximates a projection on the ground.
        val scale = cos(Math.toRadians((a.lat + b.lat) / 2)); val bx = (b.lng - a.lng) * scale; val by = b.lat - a.lat
        val px = (p.lng - a.lng) * scale; val py = p.lat - a.lat
        // The max guards zero-length segments, which give t = 0, and the clamp keeps the projected
        // point on the segment.
        val t = ((px * bx + py * by) / max(1e-16, bx * bx + by * by)).coerceIn(0.0, 1.0)
        val projected = Point(a.lat + (b.lat - a.lat) * t, a.lng + (b.lng - a.lng) * t)
        return Projection(base + haversine(a, b) * t, haversine(p, projected), 0)
    }
    /**
     * A missing start takes the previous end, and a missing or backwards end becomes start plus
     * the average length, so 900 m over 3 steps adds 300 m.
     */
    private fun fillStepOffsets(source: List<Step>): List<Step> {
        if (source.isEmpty()) return source
        var cursor = 0.0; val result = mutableListOf<Step>(); val avg = cumulative.lastOrNull()?.let { it / source.size } ?: 0.0
        source.forEach { step -> val start = if (step.start.isFinite()) step.start else cursor; val end = if (step.end.isFinite() && step.end >= start) step.end else start + avg; cursor = end; result.add(step.copy(start = start, end = end)) }
        return result
    }
    private fun haversine(a: Point, b: Point): Double {
        val dLat = Math.toRadians(b.lat - a.lat); val dLng = Math.toRadians(b.lng - a.lng)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2).pow(2)
        // 12742000 is the Earth's diameter in meters, twice the 6371 km mean radius.
        return 12742000 * atan2(sqrt(h), sqrt(1 - h))
    }
    private fun bearing(a: Point, b: Point): Double {
        val y = sin(Math.toRadians(b.lng - a.lng)) * cos(Math.toRadians(b.lat))
        val x = cos(Math.toRadians(a.lat)) * sin(Math.toRadians(b.lat)) - sin(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * cos(Math.toRadians(b.lng - a.lng))
        // This is the initial bearing from a to b, shifted from -180..180 into 0..360 degrees.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }
    private data class Point(val lat: Double, val lng: Double)
    private data class Projection(val offset: Double, val distance: Double, val segment: Int)
    private data class Step(val id: String, val instruction: String, val start: Double, val end: Double)
    internal data class Cue(val id: String, val text: String, val offset: Double)
}
