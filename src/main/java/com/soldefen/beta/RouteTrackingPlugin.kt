/*
 * Exposes route tracking to a Capacitor web layer. start validates the session id and profile,
 * requires fine location permission, registers checkpoint geofences, records the session in
 * RouteSampleStore and then commands TourismLocationService to start. pause, resume and stop
 * forward actions to that service, though stop finishes the store itself when no session is
 * active. The web side reads samples with peek and events with consumeEvents, then deletes them
 * with acknowledge (string idempotency keys) and acknowledgeEvents (long ids). The store, the
 * geofencing client and the geofence PendingIntent are created lazily on first use and then shared
 * by all methods.
 */
package com.soldefen.beta

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import org.json.JSONException

@CapacitorPlugin(
    name = "RouteTracking",
    permissions = [Permission(alias = "location", strings = [Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION])],
)
class RouteTrackingPlugin : Plugin() {
    private val store by lazy { RouteSampleStore(context) }
    private val geofencing by lazy { LocationServices.getGeofencingClient(context) }
    /**
     * Using one request code and intent everywhere lets removeGeofences in registerGeofences and
     * stop match what addGeofences registered; FLAG_MUTABLE lets the geofencing service add
     * transition extras to the broadcast.
     */
    private val geofenceIntent by lazy {
        PendingIntent.getBroadcast(context, 4201, Intent(context, GeofenceReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val sessionId = call.getString("sessionId")
        // A missing or null profile becomes walking; any other value outside the three accepted
        // profiles is rejected below.
        val profile = call.getString("profile", "walking") ?: "walking"
        val checkpoints = call.getArray("checkpoints") ?: JSArray()
        if (sessionId.isNullOrBlank() || profile !in setOf("walking", "hiking", "cycling")) {
            call.reject("invalid_tracking_configuration")
            return
        }
        // Only fine location is checked, so a grant of coarse location alone is rejected.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            call.reject("location_permission_required")
            return
        }
        // Checkpoints are parsed before store.begin, so a malformed one starts no session.
        try { registerGeofences(checkpoints) } catch (e: JSONException) { call.reject("invalid_tracking_configuration"); return }
        store.begin(sessionId, profile, checkpoints.toString())
        TourismLocationService.command(context, TourismLocationService.ACTION_START)
        call.resolve(JSObject().put("active", true))
    }

    // Registers enter geofences for at most the first 50 checkpoints, replacing any previous ones.
    private fun registerGeofences(checkpoints: JSArray) {
        // Each checkpoint needs id, latitude and longitude, while radiusM defaults to 80 metres.
        // With 70 checkpoints, only indexes 0 to 49 become geofences, but start still stores the
        // full array. Each geofence expires after 12 h, which is 43,200,000 ms.
        val geofences = (0 until minOf(checkpoints.length(), 50)).map {
            val item = checkpoints.getJSONObject(it)
            Geofence.Builder()
                .setRequestId(item.getString("id"))
                .setCircularRegion(item.getDouble("latitude"), item.getDouble("longitude"), item.optDouble("radiusM", 80.0).toFloat())
                .setExpirationDuration(12 * 60 * 60 * 1000L)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setNotificationResponsiveness(15_000)
                .build()
        }
        // Returning here skips the removal, so an empty checkpoint list leaves earlier geofences
        // registered.
        if (geofences.isEmpty()) return
        // Adding waits for the removal to complete, whether it succeeded or failed. The permission
        // is checked again inside the callback because it runs later.
        geofencing.removeGeofences(geofenceIntent).addOnCompleteListener {
            val request = GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(geofences).build()
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                geofencing.addGeofences(request, geofenceIntent)
            }
        }
    }

    /**
     * The reported paused flag is the requested value rather than one read back from the service
     * or store.
     */
    @PluginMethod fun pause(call: PluginCall) { TourismLocationService.command(context, TourismLocationService.ACTION_ROUTE_PAUSE); call.resolve(statusObject(true)) }
    @PluginMethod fun resume(call: PluginCall) { TourismLocationService.command(context, TourismLocationService.ACTION_ROUTE_RESUME); call.resolve(statusObject(false)) }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Only an explicit true discards; a missing or null flag keeps the session.
        val discard = call.getBoolean("discard", false) == true
        // While a session is active, the service receives ACTION_ROUTE_STOP with the discard
        // extra; otherwise the store is finished here directly.
        if (store.state().active) {
            ContextCompat.startForegroundService(context, Intent(context, TourismLocationService::class.java).setAction(TourismLocationService.ACTION_ROUTE_STOP).putExtra("discard", discard))
        } else {
            store.finish(discard)
        }
        // The removal is not awaited, so the call resolves before geofences are actually gone.
        geofencing.removeGeofences(geofenceIntent)
        call.resolve(JSObject().put("active", false))
    }

    @PluginMethod fun status(call: PluginCall) = call.resolve(statusObject())
    /**
     * A non-null paused argument overrides the store's value; the queued count comes from
     * store.queued().
     */
    private fun statusObject(paused: Boolean? = null): JSObject = store.state().let { JSObject().put("active", it.active).put("paused", paused ?: it.paused).put("sessionId", it.sessionId).put("queued", store.queued()) }

    @PluginMethod
    fun peek(call: PluginCall) {
        val sessionId = call.getString("sessionId")
        if (sessionId.isNullOrBlank()) return call.reject("session_id_required")
        // The limit defaults to 100 when it is absent.
        call.resolve(JSObject().put("samples", store.samples(sessionId, call.getInt("limit", 100) ?: 100)))
    }

    @PluginMethod
    fun acknowledge(call: PluginCall) {
        // A missing array acknowledges an empty list.
        val keys = call.getArray("idempotencyKeys") ?: JSArray()
        call.resolve(
            JSObject().put(
                "removed",
                store.acknowledge((0 until keys.length()).map { keys.getString(it) }),
            ),
        )
    }

    @PluginMethod
    fun consumeEvents(call: PluginCall) = call.resolve(
        JSObject().put("events", store.events()),
    )

    @PluginMethod
    fun acknowledgeEvents(call: PluginCall) {
        // Events are acknowledged by numeric ids, read with getLong, unlike samples, which use
        // string idempotency keys.
        val ids = call.getArray("ids") ?: JSArray()
        call.resolve(
            JSObject().put(
                "removed",
                store.acknowledgeEvents(
                    (0 until ids.length()).map { ids.getLong(it) },
                ),
            ),
        )
    }
}
