/*
 * Registers the stored passive places as enter-only geofences with Google Play services location,
 * sending transitions to GeofenceReceiver through one shared broadcast PendingIntent.
 * registerStored reads places and the enabled flag from BackgroundLocationStore. It removes every
 * geofence when tracking is off, there are no places, or a location permission is missing.
 * Otherwise it replaces the whole registered set with a fresh request.
 */
package com.soldefen.beta

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

/**
 * Each geofence request id is this prefix followed by the place's poiId.
 */
const val PASSIVE_GEOFENCE_PREFIX = "passive:"

class BackgroundGeofenceManager(private val context: Context) {
    private val client: GeofencingClient = LocationServices.getGeofencingClient(context)
    /**
     * The intent is created once and reused, so removeGeofences and addGeofences target the same
     * PendingIntent, identified by request code 4202 and its action. It is mutable so the system
     * can attach the geofencing event extras.
     */
    private val pendingIntent: PendingIntent by lazy {
        PendingIntent.getBroadcast(
            context,
            4202,
            Intent(context, GeofenceReceiver::class.java).setAction("com.soldefen.beta.PASSIVE_GEOFENCE"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }

    fun hasForegroundPermission(): Boolean = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Before Android 10 there is no separate background location permission, so the check counts
     * as granted.
     */
    fun hasBackgroundPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    fun registerStored(): Task<Void> {
        val store = BackgroundLocationStore(context)
        // At most 100 places are registered, which is the per-app geofence limit of the Play
        // services API.
        val places = store.places().take(100)
        if (!store.enabled() || places.isEmpty() || !hasForegroundPermission() || !hasBackgroundPermission()) {
            return client.removeGeofences(pendingIntent)
        }
        val geofences = places.map { place ->
            Geofence.Builder()
                .setRequestId("$PASSIVE_GEOFENCE_PREFIX${place.poiId}")
                .setCircularRegion(
                    place.latitude,
                    place.longitude,
                    place.radiusM.coerceAtLeast(75f)
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .setNotificationResponsiveness(5 * 60_000)
                .build()
        }
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(geofences)
            .build()
        // Removing first and then adding replaces the whole set. continueWithTask runs the add
        // even if the removal failed.
        return client.removeGeofences(pendingIntent)
            .continueWithTask { client.addGeofences(request, pendingIntent) }
    }

    fun clear(): Task<Void> = client.removeGeofences(pendingIntent)
}
