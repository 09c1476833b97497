/*
 * Stand-in for Google Play services geofences: circular fences that fire on entry.
 */
package com.google.android.gms.location

import android.content.Intent
import android.location.Location

interface Geofence {
    val requestId: String

    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f

        fun setRequestId(value: String) = apply { requestId = value }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) = apply {
            this.latitude = latitude
            this.longitude = longitude
            this.radius = radius
        }
        /**
         * This stub ignores these settings, so fences never expire and fire only on entry. Play
         * services applies expiration, transition types and responsiveness.
         */
        fun setExpirationDuration(value: Long) = this
        fun setTransitionTypes(value: Int) = this
        fun setNotificationResponsiveness(value: Int) = this
        /**
         * The stub's build checks nothing. Play services throws when the request id, region or
         * transition types were never set.
         */
        fun build(): Geofence = CircularGeofence(requestId, latitude, longitude, radius)
    }

    companion object {
        const val NEVER_EXPIRE = -1L
        const val GEOFENCE_TRANSITION_ENTER = 1
    }
}

internal data class CircularGeofence(
    override val requestId: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
) : Geofence {
    fun contains(location: Location): Boolean {
        val distance = FloatArray(1)
        Location.distanceBetween(location.latitude, location.longitude, latitude, longitude, distance)
        return distance[0] <= radius
    }
}

class GeofencingRequest private constructor(val geofences: List<Geofence>, val initialTrigger: Int) {
    class Builder {
        private val geofences = mutableListOf<Geofence>()
        private var initialTrigger = INITIAL_TRIGGER_ENTER

        fun setInitialTrigger(value: Int) = apply { initialTrigger = value }
        fun addGeofences(values: List<Geofence>) = apply { geofences += values }
        fun build() = GeofencingRequest(geofences.toList(), initialTrigger)
    }

    companion object {
        const val INITIAL_TRIGGER_ENTER = 1
    }
}

class GeofencingEvent private constructor(
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>?,
    val triggeringLocation: Location?,
) {
    /**
     * Always false in this stub, unlike Play services, which reports geofencing errors here.
     */
    fun hasError(): Boolean = false

    companion object {
        internal const val EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION"
        internal const val EXTRA_IDS = "com.google.android.gms.location.EXTRA_GEOFENCE_IDS"
        internal const val EXTRA_LOCATION = "com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION"

        /** Null when the intent carries no geofence event. */
        @Suppress("DEPRECATION")
        fun fromIntent(intent: Intent): GeofencingEvent? {
            if (!intent.hasExtra(EXTRA_TRANSITION)) return null
            val ids = intent.getStringArrayListExtra(EXTRA_IDS).orEmpty()
            return GeofencingEvent(
                intent.getIntExtra(EXTRA_TRANSITION, -1),
                ids.map { id -> object : Geofence { override val requestId = id } },
                intent.getParcelableExtra(EXTRA_LOCATION),
            )
        }
    }
}
