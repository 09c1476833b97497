/*
 * Stores one navigation-active flag in private shared preferences so it outlives the process, and
 * reads default to false.
 */
package com.soldefen.beta

import android.content.Context

class NavigationStateStore(context: Context) {
    private val prefs = context.getSharedPreferences("ptm_navigation_state", Context.MODE_PRIVATE)

    fun active(): Boolean = prefs.getBoolean("active", false)

    /**
     * Persist whether navigation is currently active.
     */
    fun setActive(active: Boolean) = prefs.edit().putBoolean("active", active).apply()
}
