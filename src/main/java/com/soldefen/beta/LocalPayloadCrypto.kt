/*
 * Maps payload crypto exceptions to short failure codes; any other error becomes
 * "PAYLOAD_INVALID".
 */
package com.soldefen.beta

fun localQueueFailureCode(error: Throwable): String = when (error) {
    is MissingLocalPayloadKeyException -> "KEY_MISSING"
    is UnsupportedLocalPayloadException -> "FORMAT_UNSUPPORTED"
    is CorruptLocalPayloadException -> "INTEGRITY_FAILED"
    else -> "PAYLOAD_INVALID"
}
