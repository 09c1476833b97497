/*
 * Holds the session and device tokens; either may be null.
 */
package com.soldefen.beta

internal data class SecureSessionValue(
    val token: String?,
    val deviceToken: String?,
)
