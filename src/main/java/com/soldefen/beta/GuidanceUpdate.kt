package com.soldefen.beta

/**
 * One guidance state per fix. Distances are in metres and the time in seconds.
 */
data class GuidanceUpdate(
    val instruction: String,
    val distanceToManeuver: Int,
    val remainingM: Int,
    val remainingSec: Int,
    val offRoute: Boolean,
    val arrived: Boolean,
)
