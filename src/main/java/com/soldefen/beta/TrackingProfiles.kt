/*
 * Maps a profile name to fixed tracking settings and builds colon-joined storage keys for samples
 * and checkpoints.
 */
package com.soldefen.beta

object TrackingProfiles {
  /**
   * Any unrecognised name gets the 10 s / 5 s / 10 m default.
   */
  fun forName(name: String): TrackingProfileConfig =
    when (name) {
      "hiking" -> TrackingProfileConfig(8_000, 4_000, 8.0f, true)
      "cycling" -> TrackingProfileConfig(5_000, 2_500, 15.0f, true)
      else -> TrackingProfileConfig(10_000, 5_000, 10.0f, true)
    }

  /**
   * For example, sampleKey("s1", 3) gives "s1:3".
   */
  fun sampleKey(sessionId: String, sequence: Int): String = "$sessionId:$sequence"

  fun checkpointKey(sessionId: String, poiId: String): String = "$sessionId:$poiId"
}
