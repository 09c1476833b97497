/*
 * Acts only on boot, locked-boot and package-replaced broadcasts. It re-registers stored geofences
 * and the upload schedule when background location is enabled, and separately starts the location
 * service in app-closed mode when any presence, safety, navigation or route-sampling store reports
 * it is active.
 */
package com.soldefen.beta

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Restores geofences and location tracking after a reboot or app update.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
        val background = BackgroundLocationStore(context)
        if (background.enabled()) {
            BackgroundGeofenceManager(context).registerStored()
            BackgroundLocationWorker.schedule(context)
        }
        val owners = PresenceTrackingStore(context).enabled() || SafetyTrackingStore(context).enabled() || NavigationStateStore(context).active() || RouteSampleStore(context).state().active
        if (owners) try { TourismLocationService.command(context, TourismLocationService.ACTION_START, PresenceTrackingStore.APP_CLOSED) } catch (_: Exception) { /* Start failures are ignored. */ }
    }
}
