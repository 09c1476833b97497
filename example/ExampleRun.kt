/*
 * Runs the app under Robolectric from the steps of a JSON file (-Dsteps=FILE, by default
 * example/sample.json) and prints each call's answer, each broadcast the app sends and each
 * request the API server stand-in receives.
 */
package com.soldefen.beta

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs under Robolectric, so the host gets an Application, looper and services without a device.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() = ExampleHost().use { host ->
        val steps = JSONArray(File(System.getProperty("steps") ?: "example/sample.json").readText())
        for (index in 0 until steps.length()) {
            val step = steps.getJSONObject(index)
            // The count before the step, so only broadcasts caused by this step are printed under
            // it.
            val seen = host.broadcasts.size
            // Only the first key found is acted on, in the order call, fix, broadcast, intent,
            // revoke, grant. A step with none of these keys prints nothing.
            when {
                step.has("call") -> println("call ${step.getString("call")} -> ${host.call(step.getString("call"), step.optJSONObject("options") ?: JSONObject())}")
                step.has("fix") -> step.getJSONObject("fix").let { fix ->
                    println("fix ${fix.getDouble("latitude")},${fix.getDouble("longitude")}")
                    // Accuracy defaults to 5 m. Speed and bearing are passed only when present, so
                    // the fix otherwise carries none.
                    host.fix(
                        fix.getDouble("latitude"),
                        fix.getDouble("longitude"),
                        fix.getLong("time"),
                        fix.optDouble("accuracy", 5.0).toFloat(),
                        if (fix.has("speed")) fix.getDouble("speed").toFloat() else null,
                        if (fix.has("bearing")) fix.getDouble("bearing").toFloat() else null,
                    )
                }
                step.has("broadcast") -> println("broadcast ${step.getString("broadcast")}").also { host.broadcast(step.getString("broadcast")) }
                step.has("intent") -> println("intent ${step.getString("intent")}").also {
                    host.intent(step.getString("intent"), step.optJSONObject("extras") ?: JSONObject())
                }
                // revoke and grant each take a single permission per step.
                step.has("revoke") -> println("revoke ${step.getString("revoke")}").also { host.revoke(step.getString("revoke")) }
                step.has("grant") -> println("grant ${step.getString("grant")}").also { host.grant(step.getString("grant")) }
            }
            host.broadcasts.drop(seen).forEach { intent ->
                val extras = intent.extras!!.keySet().sorted().joinToString(", ") { "$it=${intent.extras!!.get(it)}" }
                // Only the action's last dotted segment is printed, e.g. "a.b.SAMPLE" prints as
                // SAMPLE.
                println("  app broadcast ${intent.action!!.substringAfterLast('.')} {$extras}")
            }
        }
    }
}
