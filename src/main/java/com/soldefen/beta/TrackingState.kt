/*
 * Snapshot of whether tracking runs or is paused, with its session and profile.
 */
package com.soldefen.beta

data class TrackingState(
  val active: Boolean,
  val paused: Boolean,
  val sessionId: String?,
  val profile: String,
  val checkpoints: String
)
