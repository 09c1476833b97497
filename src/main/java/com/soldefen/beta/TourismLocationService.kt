/*
 * Runs a foreground service that keeps fused location updates going while presence, safety,
 * navigation or route recording is switched on, and stops itself once none of them is. Intents
 * sent through command() change those stores first. onStartCommand then picks a Profile from their
 * state and the screen state, and it rebuilds the LocationRequest only when the profile key
 * changes or a rebuild is forced. Each fix passes through consume on the main looper. consume
 * feeds movement detection, route sampling and checkpoint matching, queues presence reports on one
 * background thread, broadcasts the fix and any guidance state to this package, and refreshes the
 * ongoing notification. The moving flag, the last-sample locations and profileKey are state kept
 * from one fix to the next.
 */
package com.soldefen.beta

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servicio en primer plano que mantiene las actualizaciones de ubicación mientras
 * Live Presence, Safety, la navegación o una ruta están activos.
 */
class TourismLocationService : Service() {
    /**
     * Sampling settings for one tracking mode. key names the mode so that configureUpdates can
     * skip rebuilding an unchanged request, and highAccuracy selects both the priority and whether
     * to wait for an accurate location.
     */
    data class Profile(
        val key: String,
        val intervalMs: Long,
        val minIntervalMs: Long,
        val minDistanceM: Float,
        val highAccuracy: Boolean
    )

    private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val presence by lazy { PresenceTrackingStore(this) }
    private val safety by lazy { SafetyTrackingStore(this) }
    private val navigation by lazy { NavigationStateStore(this) }
    private val routes by lazy { RouteSampleStore(this) }
    private val reporter by lazy { LivePresenceReporter(this) }
    private val guidance by lazy { NavigationGuidanceController(this) }
    /**
     * One worker thread keeps live-presence reports off the main thread and runs them one at a
     * time, in the order the fixes arrived.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var callback: LocationCallback? = null
    /**
     * The last reported fix, the last fix stored as a route sample and the last fix of any kind
     * are each copies made with the Location copy constructor, and each is the baseline for the
     * next time or distance check.
     */
    private var lastAnalytics: Location? = null
    private var lastRouteSample: Location? = null
    private var previousFix: Location? = null
    /**
     * Score clamped to [-3, 3]. moving becomes true at 2 or more, and it only flips when the app
     * is not in the foreground state.
     */
    private var movementVotes = 0
    private var moving = false
    /**
     * Key of the profile currently requested. It is empty whenever no callback is registered, so
     * the next configureUpdates call always rebuilds.
     */
    private var profileKey = ""

    /**
     * Turning the screen on or off changes effectiveAppState, so the request is rebuilt with force
     * and the notification is redrawn to match the new profile.
     */
    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == Intent.ACTION_SCREEN_OFF || intent?.action == Intent.ACTION_SCREEN_ON) {
                configureUpdates(force = true)
                notifyVisible()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Ubicación y navegación", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Registered as not exported, so other apps cannot deliver to it; it is unregistered in
        // onDestroy.
        ContextCompat.registerReceiver(
            this,
            screenStateReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each action is applied to its store first, so shouldRun below already sees the change.
        // For example, NAVIGATION_STOP with nothing else active makes shouldRun false and the
        // service stops.
        when (intent?.action) {
            ACTION_NAVIGATION_START -> navigation.setActive(true)
            ACTION_NAVIGATION_STOP -> { navigation.setActive(false); guidance.clear() }
            ACTION_ROUTE_SET -> intent.getStringExtra(EXTRA_ROUTE_JSON)?.let {
                guidance.setRoute(JSONObject(it))
            }
            ACTION_ROUTE_PAUSE -> routes.setPaused(true)
            ACTION_ROUTE_RESUME -> routes.setPaused(false)
            ACTION_ROUTE_STOP -> routes.finish(intent.getBooleanExtra("discard", false))
            ACTION_VOICE_MUTE -> guidance.setMuted(intent.getBooleanExtra(EXTRA_MUTED, false))
            ACTION_VOICE_REPEAT -> guidance.repeat()
            ACTION_PRESENCE_STOP -> presence.setEnabled(false)
        }
        // An app-state extra is saved whatever the action, before the profile is chosen.
        intent?.getStringExtra(EXTRA_APP_STATE)?.let(presence::setAppState)
        if (!shouldRun()) {
            stopUpdates()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startVisible()
        // Only REFRESH leaves force off, so a refresh keeps the current request while the profile
        // key is unchanged; every other command rebuilds it.
        configureUpdates(force = intent?.action != ACTION_REFRESH)
        return START_STICKY
    }

    /**
     * True while any of the four features is on; command() checks the same four conditions before
     * sending a REFRESH.
     */
    private fun shouldRun(): Boolean = presence.enabled() || safety.enabled() ||
        navigation.active() || routes.state().active

    /**
     * A configured foreground state is downgraded to background while the screen is off. For
     * example, foreground on a device that is not interactive yields APP_BACKGROUND; every other
     * state passes through unchanged.
     */
    private fun effectiveAppState(): String {
        val configured = presence.appState()
        val interactive = getSystemService(PowerManager::class.java).isInteractive
        return if (!interactive && configured == PresenceTrackingStore.APP_FOREGROUND) PresenceTrackingStore.APP_BACKGROUND else configured
    }

    /**
     * The first matching case wins, so SOS outranks navigation and navigation outranks route
     * recording. A paused route falls through to the app-state cases, and the moving flag matters
     * only when none of the first four cases apply.
     */
    private fun desiredProfile(): Profile = when {
        safety.sosActive() -> Profile("sos", 15_000, 10_000, 0f, highAccuracy = true)
        navigation.active() -> Profile("navigation", 1_000, 750, 0f, highAccuracy = true)
        routes.state().active && !routes.state().paused -> Profile("route", 5_000, 2_500, 5f, highAccuracy = true)
        effectiveAppState() == PresenceTrackingStore.APP_FOREGROUND -> Profile("foreground", 15_000, 5_000, 10f, highAccuracy = true)
        moving -> Profile("background-moving", 120_000, 60_000, 0f, highAccuracy = false)
        else -> Profile("background-still", 600_000, 300_000, 0f, highAccuracy = false)
    }

    /**
     * Without fine location permission it returns without touching anything, so any callback
     * already registered stays in place.
     */
    private fun configureUpdates(force: Boolean = false) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val profile = desiredProfile()
        // Skips the rebuild when a callback exists and the profile key matches, unless force is
        // set.
        if (!force && callback != null && profileKey == profile.key) return
        stopUpdates()
        val priority = if (profile.highAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY
        // The batching delay is 2 s for navigation and twice the interval otherwise: 30 s for sos
        // and foreground, 10 s for route, 240 s for background-moving and 1,200 s for
        // background-still.
        val request = LocationRequest.Builder(priority, profile.intervalMs)
            .setMinUpdateIntervalMillis(profile.minIntervalMs)
            .setMinUpdateDistanceMeters(profile.minDistanceM)
            .setMaxUpdateDelayMillis(if (profile.key == "navigation") 2_000 else profile.intervalMs * 2)
            .setWaitForAccurateLocation(profile.highAccuracy)
            .build()
        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.locations.forEach(::consume)
            }
        }
        profileKey = profile.key
        // Callbacks arrive on the main looper, so consume and the fields it updates are used from
        // the main thread; only the report calls run on the executor.
        fused.requestLocationUpdates(request, callback!!, Looper.getMainLooper())
    }

    /**
     * Movement detection runs first, so the moving flag that shouldReport reads already reflects
     * this fix.
     */
    private fun consume(location: Location) {
        detectMovement(location)
        // At most one route sample is stored per 5 s, unless the fix is 5 m or more from the last
        // sample. Checkpoints are tested only against stored samples.
        if (routes.state().active && !routes.state().paused &&
            due(lastRouteSample, location, 5_000, 5f)
        ) {
            routes.insert(location)
            detectCheckpoints(location)
            lastRouteSample = Location(location)
        }
        // Presence is checked first, and safety reporting is considered only when presence is off.
        // Both branches share lastAnalytics, so one throttle covers both.
        if (presence.enabled() && shouldReport(location)) {
            lastAnalytics = Location(location)
            // The report reads effectiveAppState when the task runs on the worker thread, not when
            // the fix arrived.
            executor.execute { reporter.report(location, effectiveAppState()) }
        } else if (safety.enabled() && shouldReport(location)) {
            lastAnalytics = Location(location)
            executor.execute { reporter.report(location, effectiveAppState()) }
        }
        // Missing accuracy, speed and bearing are sent as -1 and a missing altitude as NaN, so
        // receivers can tell an absent value from zero. The intent is limited to this package.
        sendBroadcast(
            Intent(ACTION_LOCATION).setPackage(packageName)
                .putExtra("latitude", location.latitude)
                .putExtra("longitude", location.longitude)
                .putExtra("accuracy", if (location.hasAccuracy()) location.accuracy else -1f)
                .putExtra("altitude", if (location.hasAltitude()) location.altitude else Double.NaN)
                .putExtra("speed", if (location.hasSpeed()) location.speed else -1f)
                .putExtra("bearing", if (location.hasBearing()) location.bearing else -1f)
                .putExtra("timestamp", location.time)
        )
        // Guidance is broadcast only while navigation is active, and only when update returns a
        // state.
        if (navigation.active()) guidance.update(location)?.let { state ->
            sendBroadcast(
                Intent(ACTION_GUIDANCE).setPackage(packageName)
                    .putExtra("instruction", state.instruction)
                    .putExtra("distanceToManeuver", state.distanceToManeuver)
                    .putExtra("remainingM", state.remainingM)
                    .putExtra("remainingSec", state.remainingSec)
                    .putExtra("offRoute", state.offRoute)
                    .putExtra("arrived", state.arrived)
            )
        }
        notifyVisible()
    }

    /**
     * The thresholds follow the same priority as desiredProfile. SOS reports every 15 s whatever
     * the distance. Navigation and foreground report every 15 s or 25 m, moving every 120 s or 50
     * m, and still every 600 s or 100 m.
     */
    private fun shouldReport(location: Location): Boolean {
        if (safety.sosActive()) return due(lastAnalytics, location, 15_000, 0f)
        if (navigation.active()) return due(lastAnalytics, location, 15_000, 25f)
        if (effectiveAppState() == PresenceTrackingStore.APP_FOREGROUND) return due(lastAnalytics, location, 15_000, 25f)
        return if (moving) due(lastAnalytics, location, 120_000, 50f)
        else due(lastAnalytics, location, 600_000, 100f)
    }

    /**
     * True on the first fix, when enough time has passed, or when a positive distance threshold is
     * reached; a threshold of 0 turns off the distance test. Example: a fix 10 s and 30 m after
     * the last one, checked with 15 s and 25 m, is due on distance.
     */
    private fun due(previous: Location?, current: Location, intervalMs: Long, distanceM: Float): Boolean =
        previous == null || current.time - previous.time >= intervalMs ||
            (distanceM > 0f && previous.distanceTo(current) >= distanceM)

    /**
     * Each fix votes by its speed or by how far it moved since the previous fix. Example: starting
     * at 0, two fixes 20 m apart with 10 m accuracy raise the votes to 1 and then 2, which sets
     * moving. Starting from 3, two still fixes drop the votes to 1 and moving clears.
     */
    private fun detectMovement(location: Location) {
        val previous = previousFix
        // The first fix has no predecessor, so it counts as zero distance.
        val distance = previous?.distanceTo(location) ?: 0f
        val active = (location.hasSpeed() && location.speed >= 1.5f) ||
            (location.hasSpeed() && location.speed >= 0.8f) ||
            distance >= maxOf(15f, location.accuracy)
        // A strong speed reading jumps straight to "moving"; otherwise votes accumulate within [-3, 3].
        movementVotes = if (location.hasSpeed() && location.speed >= 1.5f) 2
        else (movementVotes + if (active) 1 else -1).coerceIn(-3, 3)
        val next = movementVotes >= 2
        // In the foreground state the flag stays frozen while the votes keep changing. The rebuild
        // is posted to the main looper rather than run inside the location callback.
        if (next != moving && effectiveAppState() != PresenceTrackingStore.APP_FOREGROUND) {
            moving = next
            Handler(Looper.getMainLooper()).post { configureUpdates(force = true) }
        }
        previousFix = Location(location)
    }

    /**
     * A checkpoint becomes a candidate when the fix, widened by its accuracy, fits inside the
     * checkpoint's radius. Example: 50 m away with 20 m accuracy gives 70 ≤ 80 and counts. 60 m
     * away with no accuracy gives 60 + 25 = 85 and does not.
     */
    private fun detectCheckpoints(location: Location) {
        val checkpoints = JSONArray(routes.state().checkpoints)
        for (index in 0 until checkpoints.length()) {
            val checkpoint = checkpoints.getJSONObject(index)
            val distance = FloatArray(1)
            Location.distanceBetween(
                location.latitude,
                location.longitude,
                checkpoint.getDouble("latitude"),
                checkpoint.getDouble("longitude"),
                distance
            )
            if (distance[0] + (if (location.hasAccuracy()) location.accuracy else 25f) <= checkpoint.optDouble("radiusM", 80.0)) {
                routes.addCheckpointCandidate(checkpoint.getString("id"), location)
            }
        }
    }

    /**
     * Clearing profileKey makes the next configureUpdates build a fresh request.
     */
    private fun stopUpdates() {
        callback?.let(fused::removeLocationUpdates)
        callback = null
        profileKey = ""
    }

    /**
     * From Android Q the location service type is passed to startForeground; older versions take
     * no type.
     */
    private fun startVisible() {
        val notification = notification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The text follows a priority like the profile's: SOS first, then the live guidance
     * instruction or a fallback when it is blank, then the closed-app message. Tapping the
     * notification opens the app's launch activity.
     */
    private fun notification(): Notification {
        val text = when {
            safety.sosActive() -> "SOS activo · enviando posición de seguridad"
            navigation.active() -> guidance.instruction.ifBlank { "Guiándote incluso con la pantalla bloqueada" }
            presence.appState() == PresenceTrackingStore.APP_CLOSED -> "Asistente activo con la aplicación cerrada"
            else -> "Asistente turístico y seguridad activos"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_map)
            .setContentTitle(if (navigation.active()) "Play The Map · navegación activa" else "Play The Map · ubicación activa")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    packageManager.getLaunchIntentForPackage(packageName),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
    }

    /**
     * Posting again with the same id replaces the ongoing notification in place, and
     * setOnlyAlertOnce keeps these updates silent.
     */
    private fun notifyVisible() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
    }

    /**
     * Marking the app closed and forcing a rebuild keeps tracking going after the task is removed,
     * and the notification text switches to the closed-app message.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        presence.setAppState(PresenceTrackingStore.APP_CLOSED)
        configureUpdates(force = true)
        notifyVisible()
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Unregisters the screen receiver and removes location updates, then shuts down the worker and
     * the guidance controller.
     */
    override fun onDestroy() {
        unregisterReceiver(screenStateReceiver)
        stopUpdates()
        executor.shutdown()
        guidance.shutdown()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "com.soldefen.beta.location.START"
        const val ACTION_REFRESH = "com.soldefen.beta.location.REFRESH"
        const val ACTION_NAVIGATION_START = "com.soldefen.beta.location.NAVIGATION_START"
        const val ACTION_NAVIGATION_STOP = "com.soldefen.beta.location.NAVIGATION_STOP"
        const val ACTION_ROUTE_SET = "com.soldefen.beta.location.ROUTE_SET"
        const val ACTION_ROUTE_PAUSE = "com.soldefen.beta.location.ROUTE_PAUSE"
        const val ACTION_ROUTE_RESUME = "com.soldefen.beta.location.ROUTE_RESUME"
        const val ACTION_ROUTE_STOP = "com.soldefen.beta.location.ROUTE_STOP"
        const val ACTION_VOICE_MUTE = "com.soldefen.beta.location.VOICE_MUTE"
        const val ACTION_VOICE_REPEAT = "com.soldefen.beta.location.VOICE_REPEAT"
        const val ACTION_PRESENCE_STOP = "com.soldefen.beta.location.PRESENCE_STOP"
        const val ACTION_LOCATION = "com.soldefen.beta.location.SAMPLE"
        const val ACTION_GUIDANCE = "com.soldefen.beta.location.GUIDANCE"
        const val EXTRA_APP_STATE = "appState"
        const val EXTRA_MUTED = "muted"
        const val EXTRA_ROUTE_JSON = "routeJson"
        private const val CHANNEL_ID = "tourism_location"
        private const val NOTIFICATION_ID = 4_100

        /**
         * A REFRESH is dropped when nothing is active, so it never starts the service only for the
         * service to stop again. Actions in the set below use a plain startService. All others,
         * including START, REFRESH and NAVIGATION_START, use startForegroundService, which
         * onStartCommand answers with startVisible whenever shouldRun holds.
         */
        fun command(context: Context, action: String, state: String? = null, extras: Bundle? = null) {
            if (action == ACTION_REFRESH &&
                !PresenceTrackingStore(context).enabled() &&
                !SafetyTrackingStore(context).enabled() &&
                !NavigationStateStore(context).active() &&
                !RouteSampleStore(context).state().active
            ) return
            val intent = Intent(context, TourismLocationService::class.java).setAction(action)
            state?.let { intent.putExtra(EXTRA_APP_STATE, it) }
            extras?.let(intent::putExtras)
            val background = action in setOf(
                ACTION_PRESENCE_STOP,
                ACTION_NAVIGATION_STOP,
                ACTION_ROUTE_PAUSE,
                ACTION_ROUTE_RESUME,
                ACTION_ROUTE_STOP,
                ACTION_ROUTE_SET,
                ACTION_VOICE_MUTE,
                ACTION_VOICE_REPEAT
            )
            if (background) context.startService(intent)
            else ContextCompat.startForegroundService(context, intent)
        }
    }
}
