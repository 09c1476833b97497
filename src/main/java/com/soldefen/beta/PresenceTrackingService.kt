package com.soldefen.beta

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Foreground location service whose update rate follows the stored app state and SOS. It stops
 * itself once tracking is disabled.
 */
class PresenceTrackingService : Service() {
    /**
     * A single thread keeps reports in order and off the main looper, where location callbacks
     * arrive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private lateinit var fused: FusedLocationProviderClient
    private lateinit var store: PresenceTrackingStore
    private lateinit var reporter: LivePresenceReporter
    private lateinit var safetyStore: SafetyTrackingStore
    private var callback: LocationCallback? = null
    private var configuredState: String? = null
    private var configuredSos = false

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        store = PresenceTrackingStore(this)
        reporter = LivePresenceReporter(this)
        safetyStore = SafetyTrackingStore(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart has a null intent, so the disabled flag still stops it here.
        if (intent?.action == ACTION_STOP || !store.enabled()) {
            stopUpdates()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // With no extra, as on a sticky restart, the last stored state is kept.
        intent?.getStringExtra(EXTRA_APP_STATE)?.let(store::setAppState)
        // Goes foreground before any early return, as startForegroundService callers require.
        startAsForeground()
        startUpdates(store.appState(), force = false)
        if (intent?.action == ACTION_REFRESH) reportLastKnown()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    private fun startUpdates(state: String, force: Boolean) {
        if (!hasLocationPermission()) return
        val sosActive = safetyStore.sosActive()
        // Skips re-registering when the same state and SOS mode are already active, unless forced.
        if (!force && callback != null && configuredState == state && configuredSos == sosActive) return
        stopUpdates()
        // SOS overrides every state. Intervals are SOS 15 s, closed 10 min, background 2 min,
        // foreground 1 min.
        val interval = when {
            sosActive -> SOS_INTERVAL_MS
            state == PresenceTrackingStore.APP_CLOSED -> CLOSED_INTERVAL_MS
            state == PresenceTrackingStore.APP_BACKGROUND -> BACKGROUND_INTERVAL_MS
            else -> FOREGROUND_INTERVAL_MS
        }
        // In foreground an update needs 10 m of movement; other states report on time alone.
        val minDistance = if (state == PresenceTrackingStore.APP_FOREGROUND) 10f else 0f
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val location = result.lastLocation ?: return
                report(location)
            }
        }
        // Delivery may be batched up to interval plus 60 s, e.g. 120 s + 60 s = 180 s in
        // background.
        val request = LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, interval)
            .setMinUpdateIntervalMillis(interval)
            .setMinUpdateDistanceMeters(minDistance)
            .setMaxUpdateDelayMillis(interval + FOREGROUND_INTERVAL_MS)
            .setWaitForAccurateLocation(false)
            .build()
        // Recorded so a later call with the same settings is skipped.
        configuredState = state
        configuredSos = sosActive
        fused.requestLocationUpdates(request, callback!!, mainLooper)
    }

    private fun report(location: Location) {
        val state = store.appState()
        // While in foreground, reports go out only when safety tracking is enabled.
        if (state == PresenceTrackingStore.APP_FOREGROUND && !safetyStore.enabled()) return
        // State is read per report, so changes after registration are reflected.
        executor.execute { reporter.report(location, state) }
        updateNotification(state)
    }

    @SuppressLint("MissingPermission")
    private fun reportLastKnown() {
        if (!hasLocationPermission()) return
        if (store.appState() == PresenceTrackingStore.APP_FOREGROUND && !safetyStore.enabled()) return
        fused.lastLocation.addOnSuccessListener { location ->
            if (location != null) report(location)
        }
    }

    private fun hasLocationPermission(): Boolean =
        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun stopUpdates() {
        // Clearing the recorded settings makes the next startUpdates always register afresh.
        callback?.let(fused::removeLocationUpdates)
        callback = null
        configuredState = null
        configuredSos = false
    }

    private fun startAsForeground() {
        val notification = notification(store.appState())
        // From Q onward the location service type is passed explicitly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun createChannel() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Ubicación compartida", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun notification(state: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val text = when (state) {
            PresenceTrackingStore.APP_CLOSED -> "Seguimiento activo con la aplicación cerrada"
            PresenceTrackingStore.APP_BACKGROUND -> "Seguimiento activo en segundo plano"
            else -> "Ubicación activa"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_map)
            .setContentTitle("Play The Map · radar municipal")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(open)
            .build()
    }

    private fun updateNotification(state: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(state))
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the task marks the app closed, rebuilds updates at the closed interval and
        // sends one report at once.
        store.setAppState(PresenceTrackingStore.APP_CLOSED)
        updateNotification(PresenceTrackingStore.APP_CLOSED)
        startUpdates(PresenceTrackingStore.APP_CLOSED, force = true)
        reportLastKnown()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        stopUpdates()
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.soldefen.beta.presence.START"
        const val ACTION_REFRESH = "com.soldefen.beta.presence.REFRESH"
        const val ACTION_STOP = "com.soldefen.beta.presence.STOP"
        const val EXTRA_APP_STATE = "appState"
        private const val CHANNEL_ID = "presence_tracking"
        private const val NOTIFICATION_ID = 4102
        private const val FOREGROUND_INTERVAL_MS = 60_000L
        private const val BACKGROUND_INTERVAL_MS = 120_000L
        private const val CLOSED_INTERVAL_MS = 600_000L
        private const val SOS_INTERVAL_MS = 15_000L

        fun start(context: Context, state: String) {
            // Does nothing when tracking is disabled. The state is stored before the intent is
            // sent, so the service reads it even without the extra.
            val store = PresenceTrackingStore(context)
            if (!store.enabled()) return
            store.setAppState(state)
            val intent = Intent(context, PresenceTrackingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_APP_STATE, state)
            ContextCompat.startForegroundService(context, intent)
        }

        fun refresh(context: Context, state: String) {
            val store = PresenceTrackingStore(context)
            if (!store.enabled()) return
            store.setAppState(state)
            val intent = Intent(context, PresenceTrackingService::class.java)
                .setAction(ACTION_REFRESH)
                .putExtra(EXTRA_APP_STATE, state)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // Disabling first makes any pending start command stop instead of going foreground.
            PresenceTrackingStore(context).setEnabled(false)
            context.stopService(Intent(context, PresenceTrackingService::class.java))
        }
    }
}
