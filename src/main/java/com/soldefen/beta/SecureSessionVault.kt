/*
 * Keeps a session token and an optional device token in private preferences, each sealed with the
 * "secure_session" cipher and bound to its own preference key. Base64 turns the envelopes into
 * strings, and set, get and clear always read and write both entries together.
 */
package com.soldefen.beta

import android.content.Context
import android.util.Base64

/**
 * Keeps the session tokens encrypted at rest in private preferences; each token is bound to its
 * own preference key.
 */
internal class SecureSessionVault(context: Context) {
    private val prefs = context.getSharedPreferences("ptm_secure_session", Context.MODE_PRIVATE)
    private val cipher = LocalPayloadCipher("secure_session")

    /**
     * Both tokens go through one editor, so a single commit applies them. A null device token
     * removes any stored one.
     */
    fun set(token: String, deviceToken: String?) {
        val editor = prefs.edit().putString(TOKEN, seal(TOKEN, token))
        if (deviceToken == null) editor.remove(DEVICE_TOKEN) else editor.putString(DEVICE_TOKEN, seal(DEVICE_TOKEN, deviceToken))
        // commit writes synchronously, so a get right after sees the new values.
        editor.commit()
    }

    /**
     * An absent entry reads as null. A stored value that fails to open throws from the cipher
     * rather than reading as null.
     */
    fun get(): SecureSessionValue = SecureSessionValue(open(TOKEN), open(DEVICE_TOKEN))

    fun clear() {
        prefs.edit().clear().commit()
    }

    /**
     * The preference key is the value's row key, so moving a value under the other key would fail
     * to open.
     */
    private fun seal(key: String, value: String): String =
        Base64.encodeToString(cipher.encrypt(key, value), Base64.NO_WRAP)

    private fun open(key: String): String? =
        prefs.getString(key, null)?.let { cipher.decrypt(key, Base64.decode(it, Base64.NO_WRAP)) }

    private companion object {
        const val TOKEN = "token"
        const val DEVICE_TOKEN = "device_token"
    }
}
