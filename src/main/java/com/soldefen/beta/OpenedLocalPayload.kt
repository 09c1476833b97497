package com.soldefen.beta

/**
 * Generated equals compares rotatedEnvelope by array reference, not by its contents.
 */
data class OpenedLocalPayload(
    val plaintext: String,
    val rotatedEnvelope: ByteArray?
)
