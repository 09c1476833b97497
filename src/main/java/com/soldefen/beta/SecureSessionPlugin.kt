/*
 * Exposes SecureSessionVault to the Capacitor JavaScript layer as the SecureSession plugin,
 * creating the vault on first use. set rejects a missing or blank token and turns vault write
 * errors into rejections; get returns both fields, either of which may be null.
 */
package com.soldefen.beta

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "SecureSession")
class SecureSessionPlugin : Plugin() {
    private val vault by lazy { SecureSessionVault(context) }

    @PluginMethod
    fun set(call: PluginCall) {
        val token = call.getString("token")
        if (token.isNullOrBlank()) {
            call.reject("token_required")
            return
        }
        try {
            // deviceToken is optional and is passed on as null when absent.
            vault.set(token, call.getString("deviceToken"))
            call.resolve()
        } catch (error: Exception) {
            call.reject("secure_session_write_failed", error)
        }
    }

    @PluginMethod
    fun get(call: PluginCall) {
        val value = vault.get()
        call.resolve(
            JSObject()
                .put("token", value.token)
                .put("deviceToken", value.deviceToken),
        )
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        vault.clear()
        call.resolve()
    }
}
