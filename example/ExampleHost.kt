/*
 * The host's part of running the app under Robolectric, as Android and Capacitor's bridge would
 * do it: installs the keystore stand-in, starts the API server stand-in, creates the plugins that
 * MainActivity registers, creates each service the app starts and hands it the start intents,
 * runs queued work, and records the broadcasts the app sends.
 */
package com.soldefen.beta

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginHandle
import com.getcapacitor.PluginResult
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.mockito.AdditionalAnswers
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Drives one simulated app process through a run. Construction wires everything up. Then call,
 * fix, broadcast and intent each feed in one input and end with pump. close destroys the remaining
 * services and stops the API server, so each host should be closed once, as ExampleRun does with
 * use and LocationRulesTest does in its After method.
 */
class ExampleHost : AutoCloseable {
    val app: Application = org.robolectric.RuntimeEnvironment.getApplication()
    /**
     * Started while the host is constructed and stopped only in close.
     */
    val api = ApiServerStub().start()
    /** The Robolectric activity behind the bridge's AppCompatActivity. */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /** SAMPLE and GUIDANCE broadcasts, in the order the app sent them. */
    val broadcasts = mutableListOf<Intent>()
    /**
     * One controller per service class. It is created on the first start intent and removed when
     * the service is stopped or stops itself, so later start intents reach the same instance until
     * then.
     */
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    /**
     * Filled by the mocked response handler under the call's callback id and removed again by
     * call.
     */
    private val results = mutableMapOf<String, Result>()
    private val handler = Mockito.mock(MessageHandler::class.java)
    private val bridge = Mockito.mock(Bridge::class.java)
    private val plugins: Map<String, PluginHandle>
    /**
     * Counter behind the callback ids cb1, cb2 and so on, so no two calls share a result slot.
     */
    private var callbacks = 0
    /**
     * Raised for every startCommand, so each delivered intent gets a fresh start id.
     */
    private var startId = 0
    /**
     * Null until the first fix, so the first fix never advances the clock.
     */
    private var lastFixTime: Long? = null

    /**
     * resolved is false when the plugin rejected, and data then holds the rejection's payload.
     */
    data class Result(val resolved: Boolean, val data: JSONObject) {
        override fun toString() = (if (resolved) "resolve " else "reject ") + data
    }

    init {
        // Installed before the plugins and services below are created.
        AndroidKeyStoreStub.install()
        // With the synchronous executor, work runs on the thread that releases it, which runWork
        // does once the work's constraints are marked met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // All four permissions start granted; revoke and grant steps change them later in a run.
        grant(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        Mockito.`when`(bridge.context).thenReturn(app)
        // Every call on this mock is delegated to the Robolectric activity, so plugins get an
        // AppCompatActivity type backed by a working Activity.
        Mockito.`when`(bridge.activity).thenReturn(
            Mockito.mock(AppCompatActivity::class.java, AdditionalAnswers.delegatesTo<AppCompatActivity>(activity)),
        )
        // Argument 2 is the error result and argument 1 the success result. A non-null error means
        // reject, and a null result on either side is stored as an empty object, e.g. a resolve
        // with no data becomes Result(true, {}).
        Mockito.doAnswer {
            val call = it.getArgument<PluginCall>(0)
            val error = it.getArgument<PluginResult?>(2)
            val data = error ?: it.getArgument<PluginResult?>(1)
            results[call.callbackId] = Result(error == null, JSONObject(data?.toString() ?: "{}"))
        }.`when`(handler).sendResponseMessage(Mockito.any(), Mockito.any(), Mockito.any())
        // Keyed by each handle's id, which call takes from the part of a name before the first
        // dot.
        plugins = registeredPlugins().map { PluginHandle(bridge, it) }.associateBy { it.id }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }
        val filter = IntentFilter(TourismLocationService.ACTION_LOCATION).apply { addAction(TourismLocationService.ACTION_GUIDANCE) }
        // Not exported, so only broadcasts sent from within the app reach the recorder.
        app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * The plugins MainActivity registers. Its bridge itself can't start here (appcompat's
     * resources are not built), so the registrations are read from its bridge builder.
     */
    fun registeredPlugins(): List<Class<out Plugin>> {
        // The registerPlugin calls run before super.onCreate. The list is therefore filled even
        // when bridge creation throws, and invoke wraps that throw in an
        // InvocationTargetException, which is ignored.
        val main = MainActivity()
        try {
            MainActivity::class.java.getDeclaredMethod("onCreate", Bundle::class.java).apply { isAccessible = true }.invoke(main, null)
        } catch (_: ReflectiveOperationException) {
        }
        // The builder is a private field of BridgeActivity, so it is read by reflection from that
        // class rather than from MainActivity.
        val builder = Class.forName("com.getcapacitor.BridgeActivity").getDeclaredField("bridgeBuilder").apply { isAccessible = true }.get(main)
        @Suppress("UNCHECKED_CAST")
        return builder.javaClass.getDeclaredField("plugins").apply { isAccessible = true }.get(builder) as List<Class<out Plugin>>
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun revoke(vararg permissions: String) = shadowOf(app).denyPermissions(*permissions)

    /** Calls "Plugin.method" as the web layer does through the bridge. */
    fun call(name: String, options: JSONObject = JSONObject()): Result {
        // "SecureSession.set" gives ("SecureSession", "set"). A name with no dot yields one part,
        // and destructuring it throws.
        val (pluginId, method) = name.split('.', limit = 2)
        val callbackId = "cb${++callbacks}"
        // getValue throws for a plugin id that was not registered.
        plugins.getValue(pluginId).invoke(method, PluginCall(handler, pluginId, callbackId, method, JSObject.fromJSONObject(options)))
        // Pumping first gives answers sent from later looper tasks or service threads the chance
        // to land in results.
        pump()
        // A call that never answered raises an error naming it, instead of returning a stale
        // result.
        return results.remove(callbackId) ?: error("$name did not answer")
    }

    /** A platform GPS fix, as the device would deliver it; the clock first moves on to its time. */
    fun fix(latitude: Double, longitude: Double, time: Long, accuracy: Float = 5f, speed: Float? = null, bearing: Float? = null) {
        // The main looper idles for the gap between fix times, running any timers due in between.
        // For example, fixes at 1000 and 4000 idle it 3000 ms, while an equal or earlier time
        // leaves the clock alone.
        lastFixTime?.let { if (time > it) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - it)) }
        lastFixTime = time
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // Taken after the clock has moved, so the fix carries the current elapsed time.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            this.latitude = latitude
            this.longitude = longitude
            this.time = time
            this.accuracy = accuracy
            // Speed and bearing are set only when given, so an absent value leaves the Location
            // without one.
            speed?.let { this.speed = it }
            bearing?.let { this.bearing = it }
        }
        // Delivered to whatever listeners the app registered with the shadowed LocationManager.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        pump()
    }

    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        pump()
    }

    /** An intent to the app's service whose actions start with the action's prefix. */
    fun intent(action: String, extras: JSONObject = JSONObject()) {
        // Routing goes by action prefix: "com.soldefen.beta.location." goes to
        // TourismLocationService, "com.soldefen.beta.route." goes to RouteTrackingService, and any
        // other action goes to PresenceTrackingService.
        val service = when {
            action.startsWith("com.soldefen.beta.location.") -> TourismLocationService::class.java
            action.startsWith("com.soldefen.beta.route.") -> RouteTrackingService::class.java
            else -> PresenceTrackingService::class.java
        }
        val intent = Intent(app, service).setAction(action)
        // Booleans and Ints keep their type. Every other value, including a Long such as
        // 5000000000, a Double or a nested object, is put as its string form.
        extras.keys().forEach { key ->
            when (val value = extras.get(key)) {
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
        }
        // Under Robolectric this only queues the intent; pump creates the service and delivers it.
        app.startService(intent)
        pump()
    }

    /**
     * Runs what the app left to the system: the main looper, service starts and stops, the
     * services' report threads and one-time work.
     */
    fun pump() {
        // Five rounds, because each stage can hand work to another: a started service can queue
        // work, and work can start a service. A chain longer than five rounds is left unfinished.
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
                // onCreate runs once per class; later intents to a live service skip it.
                val controller = services.getOrPut(type) { Robolectric.buildService(type, intent).create() }
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            while (true) {
                val intent = shadowOf(app).nextStoppedService ?: break
                services.remove(Class.forName(intent.component!!.className))?.destroy()
            }
            // Services that called stopSelf are destroyed and dropped, the same as services
            // stopped from outside.
            services.entries.removeAll { (_, controller) ->
                shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
            }
            // For each ExecutorService field declared on the service class itself, an empty task
            // is submitted and awaited. On a single-thread executor, this means every task
            // submitted earlier has run. A wait past 20 s throws TimeoutException.
            services.values.forEach { controller ->
                controller.get().javaClass.declaredFields.filter { ExecutorService::class.java.isAssignableFrom(it.type) }.forEach {
                    it.isAccessible = true
                    (it.get(controller.get()) as ExecutorService).submit {}.get(20, TimeUnit.SECONDS)
                }
            }
            // Runs last in each round, so work queued by this round's services still runs before
            // the next round.
            runWork()
        }
    }

    private fun runWork() {
        val work = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Only this one unique work name is driven, and only attempts never run, so a retried item
        // is not run again by the host.
        work.getWorkInfosForUniqueWork("ptm-background-location-now").get()
            .filter { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 0 }
            .forEach { info ->
                driver.setAllConstraintsMet(info.id)
                // Polls for up to 20 s of wall time while idling the main looper. It stops when
                // the work is gone or finished, or when the work is enqueued again after an
                // attempt, which is a retry.
                val deadline = System.currentTimeMillis() + 20_000
                while (System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idle()
                    val now = work.getWorkInfoById(info.id).get()
                    if (now == null || now.state.isFinished || now.runAttemptCount > 0 && now.state == WorkInfo.State.ENQUEUED) break
                    Thread.sleep(10)
                }
            }
    }

    override fun close() {
        // Services still running are destroyed before the API server stops, so their shutdown can
        // still reach it.
        services.values.forEach { it.destroy() }
        api.stop()
    }
}
