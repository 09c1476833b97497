@file:JvmName("BackgroundGeofenceManagerKt")

package com.soldefen.beta

/**
 * Prefixes geofence request IDs, so place "abc" registers as "passive:abc", keeping them apart
 * from other fences.
 */
const val PASSIVE_GEOFENCE_PREFIX = "passive:"
