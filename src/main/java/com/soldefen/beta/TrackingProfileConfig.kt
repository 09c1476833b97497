/*
 * Holds the timing, distance and accuracy settings for one tracking profile.
 */
package com.soldefen.beta

data class TrackingProfileConfig(
  val intervalMs: Long,
  val minIntervalMs: Long,
  val minDistanceM: Float,
  val highAccuracy: Boolean
)
