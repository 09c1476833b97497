package com.soldefen.beta

/**
 * Always carries the code local_payload_key_missing; a null cause marks a plain absence.
 */
class MissingLocalPayloadKeyException(cause: Throwable? = null) : LocalPayloadCryptoException("local_payload_key_missing", cause)
