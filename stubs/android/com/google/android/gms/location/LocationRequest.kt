/*
 * Stand-in for Google Play services location (com.google.android.gms.location): only the members
 * this app calls. The fused client hands requests on to the platform LocationManager.
 */
package com.google.android.gms.location

import android.location.Location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float,
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(value: Long) = apply { minUpdateIntervalMillis = value }
        fun setMinUpdateDistanceMeters(value: Float) = apply { minUpdateDistanceMeters = value }
        /**
         * Both settings are ignored in this stub. Play services batches updates up to the maximum
         * delay and can wait for an accurate fix.
         */
        fun setMaxUpdateDelayMillis(value: Long) = this
        fun setWaitForAccurateLocation(value: Boolean) = this
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters)
    }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}
