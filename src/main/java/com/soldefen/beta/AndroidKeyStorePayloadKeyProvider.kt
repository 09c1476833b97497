/*
 * Provides versioned AES-256 keys kept in the Android Keystore, with one alias for each purpose
 * and version. It returns the stored key, or generates a GCM key under that alias when none exists
 * and the caller allows creation. A failure to load the store, read the entry or generate a key is
 * rethrown as MissingLocalPayloadKeyException, and so is a missing key when creation is not
 * allowed.
 */
package com.soldefen.beta

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class AndroidKeyStorePayloadKeyProvider(aliasPurpose: String) : LocalPayloadKeyProvider {
    /**
     * Calls on one instance run one at a time, so two callers cannot both generate a key for the
     * same missing version through this provider.
     */
    @Synchronized
    @Throws(MissingLocalPayloadKeyException::class)
    override fun key(version: Int, createIfMissing: Boolean): SecretKey {
        // For example, purpose "sync" and version 2 give the alias "play_the_map_local_sync_v2".
        val alias = "${aliasPrefix}_v$version"
        val keyStore = try {
            KeyStore.getInstance(ANDROID_KEY_STORE).also { it.load(null) }
        } catch (error: Exception) {
            throw MissingLocalPayloadKeyException(error)
        }
        val existing = try {
            // An entry under the alias that is not a SecretKey becomes null through the safe cast
            // and is treated as absent.
            keyStore.getKey(alias, null) as? SecretKey
        } catch (error: Exception) {
            throw MissingLocalPayloadKeyException(error)
        }
        if (existing != null) return existing
        if (!createIfMissing) throw MissingLocalPayloadKeyException()
        return try {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE).apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                )
            }.generateKey()
        } catch (error: Exception) {
            throw MissingLocalPayloadKeyException(error)
        }
    }

    /**
     * Every character other than a letter, digit or underscore becomes "_", so "chat-log" becomes
     * "chat_log".
     */
    private val aliasPrefix = "play_the_map_local_${aliasPurpose.replace(Regex("[^a-zA-Z0-9_]"), "_")}"

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
    }
}
