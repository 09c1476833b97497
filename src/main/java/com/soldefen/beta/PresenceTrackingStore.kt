package com.soldefen.beta

import android.content.Context

class PresenceTrackingStore(context: Context) {
    private val prefs = context.getSharedPreferences("ptm_presence_tracking", Context.MODE_PRIVATE)

    fun setEnabled(enabled: Boolean) {
        // apply writes to disk later, but reads see the new value at once.
        prefs.edit().putBoolean("enabled", enabled).apply()
    }

    fun enabled(): Boolean = prefs.getBoolean("enabled", false)

    fun setAppState(state: String) {
        prefs.edit().putString("app_state", normalize(state)).apply()
    }

    fun appState(): String = normalize(prefs.getString("app_state", APP_CLOSED))

    /**
     * Missing or unknown values become APP_CLOSED, so callers only ever see the three constants.
     */
    private fun normalize(value: String?): String = when (value) {
        APP_FOREGROUND, APP_BACKGROUND, APP_CLOSED -> value
        else -> APP_CLOSED
    }

    companion object {
        const val APP_FOREGROUND = "FOREGROUND"
        const val APP_BACKGROUND = "BACKGROUND"
        const val APP_CLOSED = "CLOSED"
    }
}
