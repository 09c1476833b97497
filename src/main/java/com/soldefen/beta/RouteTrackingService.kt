/*
 * Foreground location service that records a route: each start command reads the stored route
 * state, and only while the route is active and not paused does it register a fused-location
 * callback. Fixes from that callback are written to RouteSampleStore and checked against the
 * stored checkpoints. Pause, resume and stop intents change that stored state and add or remove
 * the callback, so the store, not the service, decides whether a route is running. The single
 * ongoing notification is rebuilt with new text after each batch of fixes and on pause.
 */
package com.soldefen.beta

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import org.json.JSONArray

class RouteTrackingService : Service() {
  private lateinit var fused: FusedLocationProviderClient
  private lateinit var store: RouteSampleStore
  /**
   * Non-null exactly while updates are registered; startUpdates checks it to avoid registering
   * twice, and stopUpdates uses it to unregister.
   */
  private var callback: LocationCallback? = null

  override fun onCreate() {
    super.onCreate()
    fused = LocationServices.getFusedLocationProviderClient(this)
    store = RouteSampleStore(this)
    createChannels()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent after a sticky restart, or ACTION_START, matches no branch and falls through
    // to the stored-state check below, so tracking resumes from whatever the store holds.
    when (intent?.action) {
      ACTION_PAUSE -> {
        stopUpdates()
        store.setPaused(true)
        notifyActive("Ruta pausada · abre la app para reanudar")
        return START_STICKY
      }
      ACTION_STOP -> {
        stopUpdates()
        // Passes false unless the caller set the discard extra.
        store.finish(intent.getBooleanExtra("discard", false))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        return START_NOT_STICKY
      }
      // Clears the pause flag and falls through, so the code below restarts the foreground
      // notification and location updates.
      ACTION_RESUME -> store.setPaused(false)
    }
    val state = store.state()
    // An inactive stored route leaves nothing to track, for example after a sticky restart
    // following a finished route.
    if (!state.active) {
      stopSelf()
      return START_NOT_STICKY
    }
    startForeground(NOTIFICATION_ID, activeNotification(if (state.paused) "Ruta pausada" else "Registrando ruta"))
    if (!state.paused) startUpdates(state.profile)
    return START_STICKY
  }

  private fun request(profile: String): LocationRequest {
    val config = TrackingProfiles.forName(profile)
    return LocationRequest.Builder(
      if (config.highAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY,
      config.intervalMs,
    )
      .setMinUpdateIntervalMillis(config.minIntervalMs)
      .setMinUpdateDistanceMeters(config.minDistanceM)
      .setMaxUpdateDelayMillis(config.intervalMs * 3)
      .setWaitForAccurateLocation(true)
      .build()
  }

  @Suppress("MissingPermission")
  private fun startUpdates(profile: String) {
    // Repeated start or resume commands must not register a second callback.
    if (callback != null) return
    // Without fine location permission the service ends instead of requesting updates.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      stopSelf()
      return
    }
    callback = object : LocationCallback() {
      override fun onLocationResult(result: LocationResult) {
        // Each fix is stored before checkpoint matching, and the notification is refreshed once
        // per batch rather than once per fix.
        result.locations.forEach { location ->
          store.insert(location)
          detectCheckpoints(location)
        }
        notifyActive("${store.queued()} muestras guardadas")
      }
    }
    // Callbacks run on the main looper, so store writes and checkpoint checks happen on the main
    // thread.
    fused.requestLocationUpdates(request(profile), callback!!, mainLooper)
  }

  private fun detectCheckpoints(location: Location) {
    // The checkpoint list is parsed again from the stored JSON on every fix, so a changed list
    // applies from the next fix on.
    val checkpoints = JSONArray(store.state().checkpoints)
    for (index in 0 until checkpoints.length()) {
      val checkpoint = checkpoints.getJSONObject(index)
      val result = FloatArray(1)
      Location.distanceBetween(
        location.latitude,
        location.longitude,
        checkpoint.getDouble("latitude"),
        checkpoint.getDouble("longitude"),
        result,
      )
      // distanceBetween writes metres into result[0]; a fix 50 m from a checkpoint without radiusM
      // falls inside the default 80 m and adds a candidate, while one at 90 m does not.
      if (result[0] <= checkpoint.optDouble("radiusM", 80.0)) {
        store.addCheckpointCandidate(checkpoint.getString("id"), location)
      }
    }
  }

  private fun stopUpdates() {
    callback?.let(fused::removeLocationUpdates)
    // Clearing the reference lets a later startUpdates register again.
    callback = null
  }

  private fun createChannels() {
    // Notification channels exist only from Android 8.0 (API 26).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java)
    listOf(
      NotificationChannel(CHANNEL_ACTIVE, "Ruta activa", NotificationManager.IMPORTANCE_LOW),
      NotificationChannel("arrival", "Llegadas", NotificationManager.IMPORTANCE_DEFAULT),
      NotificationChannel("sync", "Sincronización", NotificationManager.IMPORTANCE_DEFAULT),
    ).forEach(manager::createNotificationChannel)
  }

  /**
   * Used both by startForeground and by later text updates; only-alert-once keeps the frequent
   * sample-count refreshes silent after the first post, and tapping opens the app's launch intent.
   */
  private fun activeNotification(text: String): Notification =
    NotificationCompat.Builder(this, CHANNEL_ACTIVE)
      .setSmallIcon(R.drawable.ic_stat_map)
      .setContentTitle("Play The Map · ruta activa")
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(
        PendingIntent.getActivity(
          this,
          0,
          packageManager.getLaunchIntentForPackage(packageName),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ),
      )
      .build()

  private fun notifyActive(text: String) {
    // Posting under NOTIFICATION_ID replaces the foreground notification instead of adding
    // another.
    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, activeNotification(text))
  }

  /**
   * Started-only service; binding is not supported.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    // Unregisters the callback so location delivery ends with the service.
    stopUpdates()
    super.onDestroy()
  }

  companion object {
    const val CHANNEL_ACTIVE = "route_active"
    const val NOTIFICATION_ID = 4101
    const val ACTION_START = "com.soldefen.beta.route.START"
    const val ACTION_PAUSE = "com.soldefen.beta.route.PAUSE"
    const val ACTION_RESUME = "com.soldefen.beta.route.RESUME"
    const val ACTION_STOP = "com.soldefen.beta.route.STOP"
  }
}
