/*
 * Immutable value that couples a string id with a payload string.
 */
package com.soldefen.beta

data class QueuedSafetySample(val id: String, val payload: String)
