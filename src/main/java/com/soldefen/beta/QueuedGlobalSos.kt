/*
 * Immutable value pairing a string id with a string payload.
 */
package com.soldefen.beta

data class QueuedGlobalSos(val id: String, val payload: String)
