/*
 * Base exception for local payload crypto errors, with a message and optional cause.
 */
package com.soldefen.beta

open class LocalPayloadCryptoException(message: String, cause: Throwable? = null) : Exception(message, cause)
