/*
 * The two dialer kinds that SafetyDialerFactory chooses between.
 */
package com.soldefen.beta

enum class SafetyDialerMode {
  NO_OP,
  USER_VISIBLE,
}
