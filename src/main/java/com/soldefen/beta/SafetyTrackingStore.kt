/*
 * Keeps safety tracking state in private shared preferences: start enables tracking for a session
 * and resets SOS, and stop wipes every key. Writes use apply, so they are persisted
 * asynchronously.
 */
package com.soldefen.beta

import android.content.Context

internal class SafetyTrackingStore(context: Context) {
    private val prefs = context.getSharedPreferences("ptm_safety_tracking", Context.MODE_PRIVATE)

    fun start(sessionId: String) {
        prefs.edit()
            .putBoolean("enabled", true)
            .putString("session_id", sessionId)
            .putBoolean("sos_active", false)
            .apply()
    }

    fun stop() {
        prefs.edit().clear().apply()
    }

    /**
     * A stored flag with a blank session id still counts as disabled.
     */
    fun enabled(): Boolean =
        prefs.getBoolean("enabled", false) && !sessionId().isNullOrBlank()

    fun sessionId(): String? = prefs.getString("session_id", null)

    fun setSosActive(active: Boolean) {
        prefs.edit().putBoolean("sos_active", active).apply()
    }

    fun sosActive(): Boolean = prefs.getBoolean("sos_active", false)
}
