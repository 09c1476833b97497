/*
 * Encrypts and decrypts local queue payloads for one purpose, using a versioned key from the key
 * provider. Each envelope records its key version, and its additional data combines purpose and
 * row key, so opening needs the same pair used to seal it. decryptAndRotate reads old-version
 * envelopes and returns a copy sealed under the current version.
 */
package com.soldefen.beta

class LocalPayloadCipher(
    private val purpose: String,
    private val keys: LocalPayloadKeyProvider,
    private val currentKeyVersion: Int = CURRENT_KEY_VERSION,
) {
    constructor(purpose: String) : this(purpose, AndroidKeyStorePayloadKeyProvider(purpose))

    /**
     * Only sealing may create a key, and only for the current version.
     */
    fun encrypt(rowKey: String, plaintext: String): ByteArray =
        LocalPayloadEnvelope.seal(
            plaintext = plaintext,
            keyVersion = currentKeyVersion,
            key = keys.key(currentKeyVersion, createIfMissing = true),
            aad = aad(rowKey),
        )

    /**
     * The version comes from the envelope itself; no key is created for a version the provider
     * does not hold.
     */
    fun decrypt(rowKey: String, envelope: ByteArray): String {
        val version = LocalPayloadEnvelope.keyVersion(envelope)
        return LocalPayloadEnvelope.open(envelope, keys.key(version, createIfMissing = false), aad(rowKey))
    }

    // Re-encrypts with the current key when the envelope was sealed with an older one.
    fun decryptAndRotate(rowKey: String, envelope: ByteArray): OpenedLocalPayload {
        val version = LocalPayloadEnvelope.keyVersion(envelope)
        val plaintext = LocalPayloadEnvelope.open(
            envelope = envelope,
            key = keys.key(version, createIfMissing = false),
            aad = aad(rowKey),
        )
        // A null rotatedEnvelope means the stored bytes already use the current version; otherwise
        // it is a new envelope the caller may store.
        return OpenedLocalPayload(
            plaintext = plaintext,
            rotatedEnvelope = if (version == currentKeyVersion) null else encrypt(rowKey, plaintext),
        )
    }

    // Binds each envelope to its purpose and row.
    private fun aad(rowKey: String): ByteArray = "PTM_LOCAL|1|$purpose|$rowKey".toByteArray(Charsets.UTF_8)

    private companion object {
        const val CURRENT_KEY_VERSION = 1
    }
}
