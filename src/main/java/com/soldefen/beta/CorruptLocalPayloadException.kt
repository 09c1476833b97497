/*
 * Signals a failed local payload integrity check, with a fixed reason string.
 */
package com.soldefen.beta

class CorruptLocalPayloadException(cause: Throwable? = null) : LocalPayloadCryptoException("local_payload_integrity_failed", cause)
