/*
 * Lets the web layer toggle a landscape full-screen video mode. enter locks sensor landscape and
 * hides the system bars, while exit and plugin teardown share restorePortrait, which reverses
 * both. Each call resolves with a landscape flag after the change.
 */
package com.soldefen.beta

import android.content.pm.ActivityInfo

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "VideoDisplay")
class VideoDisplayPlugin : Plugin() {
  private var active = false

  @PluginMethod
  fun enter(call: PluginCall) {
    // Orientation and inset changes are made on the UI thread, and the call resolves only inside
    // that posted block.
    activity.runOnUiThread {
      activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
      // The bars stay hidden but can be shown briefly by a swipe.
      controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controller.hide(WindowInsetsCompat.Type.systemBars())
      active = true
      call.resolve(JSObject().put("landscape", true))
    }
  }

  @PluginMethod
  fun exit(call: PluginCall) {
    activity.runOnUiThread {
      restorePortrait()
      call.resolve(JSObject().put("landscape", false))
    }
  }

  /**
   * Restores portrait before teardown so the activity is not left in landscape full screen.
   */
  override fun handleOnDestroy() {
    restorePortrait()
    super.handleOnDestroy()
  }

  private fun restorePortrait() {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView)
      .show(WindowInsetsCompat.Type.systemBars())
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    active = false
  }
}
