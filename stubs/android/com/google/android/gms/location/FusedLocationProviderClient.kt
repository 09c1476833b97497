/*
 * Stand-in for Google Play services' fused location client: requests go to the platform GPS
 * provider, and each fix reaches the callback as a LocationResult.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    val lastLocation: Task<Location>
        get() = Task.of { manager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> = Task.of {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        // This stub asks only the GPS provider and ignores priority and intervalMillis. Play
        // services chooses its sources by priority and honours the requested interval.
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper,
        )
        null
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> = Task.of {
        listeners.remove(callback)?.let(manager::removeUpdates)
        null
    }
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getGeofencingClient(context: Context) = GeofencingClient.of(context)
}
