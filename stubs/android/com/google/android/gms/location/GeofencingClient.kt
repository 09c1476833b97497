/*
 * Stand-in for Google Play services' geofencing client. Fences are kept per PendingIntent for the
 * application; when a platform GPS fix enters a fence, that PendingIntent is sent with the
 * transition, the fence ids and the fix.
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.WeakHashMap

@SuppressLint("MissingPermission")
class GeofencingClient private constructor(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val fences = mutableMapOf<PendingIntent, List<CircularGeofence>>()
    private val inside = mutableSetOf<Pair<PendingIntent, String>>()
    private val listener = LocationListener(::check)

    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> = Task.of {
        if (fences.isEmpty()) {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        }
        val added = request.geofences.map { it as CircularGeofence }
        fences[pendingIntent] = fences[pendingIntent].orEmpty().filter { old -> added.none { it.requestId == old.requestId } } + added
        // Without the initial trigger, a device already inside counts as inside, so it does not fire.
        val last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (request.initialTrigger and GeofencingRequest.INITIAL_TRIGGER_ENTER == 0) {
            last?.let { fix -> added.filter { it.contains(fix) }.forEach { inside += pendingIntent to it.requestId } }
        } else {
            last?.let(::check)
        }
        null
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void> = Task.of {
        fences.remove(pendingIntent)
        inside.removeAll { it.first == pendingIntent }
        if (fences.isEmpty()) manager.removeUpdates(listener)
        null
    }

    private fun check(location: Location) {
        fences.toMap().forEach { (pendingIntent, list) ->
            val entered = list.filter { fence ->
                val key = pendingIntent to fence.requestId
                if (fence.contains(location)) inside.add(key) else inside.remove(key).let { false }
            }
            if (entered.isEmpty()) return@forEach
            val event = Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ArrayList(entered.map { it.requestId }))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, Location(location))
            pendingIntent.send(context, 0, event)
        }
    }

    companion object {
        private val clients = WeakHashMap<Context, GeofencingClient>()

        /** One client an application, so every caller sees the same fences. */
        @Synchronized
        fun of(context: Context): GeofencingClient =
            clients.getOrPut(context.applicationContext) { GeofencingClient(context.applicationContext) }
    }
}
