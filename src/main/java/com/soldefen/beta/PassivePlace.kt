package com.soldefen.beta

/**
 * Value type: places with equal fields compare equal and hash alike.
 */
data class PassivePlace(
    val poiId: String,
    val name: String,
    val municipalitySlug: String,
    val latitude: Double,
    val longitude: Double,
    val radiusM: Float
)
