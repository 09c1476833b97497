package com.soldefen.beta

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

/**
 * Receives the fence entries of both PendingIntents: "passive:" fences are place visits, any
 * other id is a route checkpoint.
 */
class GeofenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError() || event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_ENTER) return
        val location = event.triggeringLocation ?: return
        var queued = false
        event.triggeringGeofences.orEmpty().forEach { fence ->
            val id = fence.requestId
            if (id.startsWith(PASSIVE_GEOFENCE_PREFIX)) {
                if (BackgroundLocationQueue(context).enqueue(id.removePrefix(PASSIVE_GEOFENCE_PREFIX), location) != null) queued = true
            } else {
                RouteSampleStore(context).addCheckpointCandidate(id, location)
            }
        }
        // One sync request covers every visit of this event.
        if (queued) BackgroundLocationWorker.enqueueNow(context)
    }
}
