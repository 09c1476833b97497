/*
 * Outcome of a SafetyDialer open call, together with the mode that handled it.
 */
package com.soldefen.beta

data class SafetyDialResult(
  val opened: Boolean,
  val mode: SafetyDialerMode,
)
