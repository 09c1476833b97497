package com.soldefen.beta

import java.nio.ByteBuffer
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Layout: format marker (1 byte), key version (4 bytes), IV length (1 byte), IV, then the
 * AES/GCM ciphertext with its 128-bit tag.
 */
object LocalPayloadEnvelope {
    private const val FORMAT: Byte = 1
    private const val HEADER = 6
    private const val TAG_BITS = 128
    private const val TRANSFORMATION = "AES/GCM/NoPadding"

    // The cipher picks the IV, as keys that demand randomized encryption require.
    fun seal(plaintext: String, keyVersion: Int, key: SecretKey, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val iv = cipher.iv
        return ByteBuffer.allocate(HEADER + iv.size + ciphertext.size)
            .put(FORMAT).putInt(keyVersion).put(iv.size.toByte()).put(iv).put(ciphertext)
            .array()
    }

    fun keyVersion(envelope: ByteArray): Int {
        checkFormat(envelope)
        return ByteBuffer.wrap(envelope, 1, 4).int
    }

    fun open(envelope: ByteArray, key: SecretKey, aad: ByteArray): String {
        checkFormat(envelope)
        val ivLength = envelope[5].toInt()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, envelope, HEADER, ivLength))
        cipher.updateAAD(aad)
        val plaintext = try {
            cipher.doFinal(envelope, HEADER + ivLength, envelope.size - HEADER - ivLength)
        } catch (error: AEADBadTagException) {
            throw CorruptLocalPayloadException(error)
        }
        return String(plaintext, Charsets.UTF_8)
    }

    /**
     * An unknown marker, or an envelope too short for its IV and tag, is not this format.
     */
    private fun checkFormat(envelope: ByteArray) {
        if (envelope.size < HEADER || envelope[0] != FORMAT) throw UnsupportedLocalPayloadException()
        val ivLength = envelope[5].toInt()
        if (ivLength <= 0 || envelope.size < HEADER + ivLength + TAG_BITS / 8) throw UnsupportedLocalPayloadException()
    }
}
