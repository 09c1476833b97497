/*
 * A thin wrapper that passes passive-place location events to BackgroundLocationStore: it adds
 * events per poiId, reads pending ones (50 by default) and acknowledges handled ids.
 */
package com.soldefen.beta

import android.content.Context
import android.location.Location
import org.json.JSONArray

class BackgroundLocationQueue(context: Context) {
    private val store = BackgroundLocationStore(context)

    fun enqueue(poiId: String, location: Location): String? = store.addEvent(poiId, location)

    fun pending(limit: Int = 50): JSONArray = store.pending(limit)

    fun acknowledge(ids: List<String>) {
        store.acknowledge(ids)
    }
}
