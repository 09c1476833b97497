/*
 * Exposes background location, presence, safety-session and SOS-queue controls to the Capacitor
 * web layer. Each method updates one or more stores, then asks TourismLocationService,
 * BackgroundGeofenceManager or BackgroundLocationWorker to act on the new state. Most methods
 * resolve with the snapshot built by status(). Starting presence, passive places or a safety
 * session needs both foreground and background location permission, but stopping and SOS-queue
 * methods do not.
 */
package com.soldefen.beta

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

@CapacitorPlugin(name = "BackgroundGeofencing")
class BackgroundGeofencingPlugin : Plugin() {
    private val store by lazy { BackgroundLocationStore(context) }
    private val presenceStore by lazy { PresenceTrackingStore(context) }
    private val manager by lazy { BackgroundGeofenceManager(context) }
    private val safetyStore by lazy { SafetyTrackingStore(context) }
    private val safetyDialer by lazy { SafetyDialerFactory.create(context) }
    private val globalSosQueue by lazy { GlobalSosQueue(context) }

    @PluginMethod
    fun check(call: PluginCall) {
        call.resolve(status())
    }

    @PluginMethod
    fun configure(call: PluginCall) {
        // Both permissions are required here because registerStored would only remove geofences
        // without them.
        if (!manager.hasForegroundPermission() || !manager.hasBackgroundPermission()) {
            call.reject("background_location_permission_required")
            return
        }
        val places = call.getArray("places") ?: JSArray()
        // Only the first 100 entries are parsed, which matches the cap in registerStored. radiusM
        // defaults to 100 m, and registerStored later raises any radius below 75 m to 75 m.
        val parsed = (0 until minOf(places.length(), 100)).mapNotNull { index ->
            val item = places.getJSONObject(index)
            PassivePlace(
                poiId = item.getString("poiId"),
                name = item.getString("name"),
                municipalitySlug = item.getString("municipalitySlug"),
                latitude = item.getDouble("latitude"),
                longitude = item.getDouble("longitude"),
                radiusM = item.optDouble("radiusM", 100.0).toFloat()
            )
        }
        // Places must be saved before registerStored runs, because it reads them back from the
        // store rather than from parsed.
        store.replacePlaces(parsed)
        // An empty list disables passive tracking, and registerStored then only removes the
        // existing geofences.
        store.setEnabled(parsed.isNotEmpty())
        // Presence is enabled and the service is started even when no places were sent.
        presenceStore.setEnabled(true)
        TourismLocationService.command(
            context,
            TourismLocationService.ACTION_START,
            PresenceTrackingStore.APP_FOREGROUND
        )
        // The call resolves only after geofence registration succeeds. The worker is scheduled
        // only when at least one place exists.
        manager.registerStored()
            .addOnSuccessListener {
                if (parsed.isNotEmpty()) BackgroundLocationWorker.schedule(context)
                call.resolve(status())
            }
            .addOnFailureListener { error -> call.reject("geofence_registration_failed", error) }
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        // The flags are turned off at once. The worker is cancelled and the places are wiped only
        // in the completion listener, which runs whether or not the removal succeeded.
        store.setEnabled(false)
        presenceStore.setEnabled(false)
        safetyStore.stop()
        TourismLocationService.command(context, TourismLocationService.ACTION_PRESENCE_STOP)
        manager.clear().addOnCompleteListener {
            BackgroundLocationWorker.cancel(context)
            store.clear()
            call.resolve(status())
        }
    }

    @PluginMethod
    fun startPresence(call: PluginCall) {
        if (!manager.hasForegroundPermission() || !manager.hasBackgroundPermission()) {
            call.reject("background_location_permission_required")
            return
        }
        presenceStore.setEnabled(true)
        TourismLocationService.command(
            context,
            TourismLocationService.ACTION_START,
            PresenceTrackingStore.APP_FOREGROUND
        )
        call.resolve(status())
    }

    @PluginMethod
    fun startSafety(call: PluginCall) {
        if (!manager.hasForegroundPermission() || !manager.hasBackgroundPermission()) {
            call.reject("background_location_permission_required")
            return
        }
        val sessionId = call.getString("sessionId")
        if (sessionId.isNullOrBlank()) {
            call.reject("safety_session_required")
            return
        }
        // The session is recorded before the service starts, so the start command sees safety as
        // enabled.
        safetyStore.start(sessionId)
        presenceStore.setEnabled(true)
        TourismLocationService.command(
            context,
            TourismLocationService.ACTION_START,
            PresenceTrackingStore.APP_FOREGROUND
        )
        call.resolve(status())
    }

    @PluginMethod
    fun stopSafety(call: PluginCall) {
        safetyStore.stop()
        // Stopping safety leaves presence enabled and sends a refresh with APP_FOREGROUND rather
        // than a stop command.
        TourismLocationService.command(
            context,
            TourismLocationService.ACTION_REFRESH,
            PresenceTrackingStore.APP_FOREGROUND
        )
        call.resolve(status())
    }

    @PluginMethod
    fun setSafetySos(call: PluginCall) {
        if (!safetyStore.enabled()) {
            call.reject("safety_session_inactive")
            return
        }
        // A missing "active" value counts as false. The refresh passes the stored app state
        // instead of APP_FOREGROUND.
        safetyStore.setSosActive(call.getBoolean("active", false) == true)
        TourismLocationService.command(
            context,
            TourismLocationService.ACTION_REFRESH,
            presenceStore.appState()
        )
        call.resolve(status())
    }

    @PluginMethod
    fun openSafetyCall(call: PluginCall) {
        val number = call.getString("number")?.trim().orEmpty()
        // After trimming, the number must be an optional leading "+" followed by 6 to 15 digits.
        // "+12345678" passes, while "123 456" fails because of the space.
        if (!number.matches(Regex("^\\+?[0-9]{6,15}$"))) {
            call.reject("invalid_phone_number")
            return
        }
        val result = safetyDialer.open(number)
        call.resolve(
            JSObject()
                .put("opened", result.opened)
                .put("mode", result.mode.name)
        )
    }

    @PluginMethod
    fun syncNow(call: PluginCall) {
        // The call resolves as soon as the work is enqueued, without waiting for it to run.
        BackgroundLocationWorker.enqueueNow(context)
        call.resolve()
    }

    @PluginMethod
    fun enqueueSos(call: PluginCall) {
        val id = call.getString("id")?.trim()
        val payload = call.getObject("payload")
        if (id.isNullOrBlank() || payload == null) {
            call.reject("invalid_sos_queue_payload")
            return
        }
        // The payload is stored as JSON text together with the current time. The reply reports the
        // queue size after the insert.
        globalSosQueue.enqueue(id, payload.toString(), System.currentTimeMillis())
        call.resolve(JSObject().put("queued", globalSosQueue.count()))
    }

    @PluginMethod
    fun peekSos(call: PluginCall) {
        val events = JSArray()
        // limit defaults to 10. Stored payload text is parsed back into objects for the reply.
        globalSosQueue.pending(call.getInt("limit", 10) ?: 10).forEach { sos ->
            events.put(JSObject().put("id", sos.id).put("payload", JSObject.fromJSONObject(JSONObject(sos.payload))))
        }
        call.resolve(JSObject().put("items", events).put("queued", globalSosQueue.count()))
    }

    @PluginMethod
    fun acknowledgeSos(call: PluginCall) {
        val ids = call.getArray("ids") ?: JSArray()
        // optString turns missing entries into "", and blank ids are dropped before acknowledging.
        val values = (0 until ids.length()).mapNotNull { index ->
            ids.optString(index).takeIf { it.isNotBlank() }
        }
        call.resolve(
            JSObject()
                .put("removed", globalSosQueue.acknowledge(values))
                .put("queued", globalSosQueue.count())
        )
    }

    @PluginMethod
    fun openBackgroundSettings(call: PluginCall) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context.
        val permissionIntent = Intent("android.intent.action.MANAGE_APP_PERMISSIONS")
            .putExtra(Intent.EXTRA_PACKAGE_NAME, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(permissionIntent)
        } catch (error: Exception) {
            // Some devices do not handle the permission screen; fall back to the app details page.
            openApplicationDetails()
        }
        call.resolve()
    }

    @PluginMethod
    fun openAppSettings(call: PluginCall) {
        openApplicationDetails()
        call.resolve()
    }

    private fun openApplicationDetails() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * registeredCount counts stored places even while tracking is disabled. safetyQueued counts
     * the SafetyLocationQueue for the current session, or is 0 when there is no session.
     */
    private fun status(): JSObject = JSObject()
        .put("foregroundGranted", manager.hasForegroundPermission())
        .put("backgroundGranted", manager.hasBackgroundPermission())
        .put("enabled", store.enabled())
        .put("presenceEnabled", presenceStore.enabled())
        .put("registeredCount", store.places().size)
        .put("safetyEnabled", safetyStore.enabled())
        .put("safetySessionId", safetyStore.sessionId())
        .put("sosActive", safetyStore.sosActive())
        .put("safetyQueued", safetyStore.sessionId()?.let(SafetyLocationQueue(context)::count) ?: 0)
        .put("globalSosQueued", globalSosQueue.count())
}
