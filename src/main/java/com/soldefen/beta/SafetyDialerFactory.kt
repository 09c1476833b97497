/*
 * Picks a SafetyDialer by environment name, defaulting to RuntimeEnvironment.name: beta and
 * production, in any letter case, get the user-visible dialer, and every other name gets the no-op
 * dialer.
 */
package com.soldefen.beta

import android.content.Context

object SafetyDialerFactory {
  fun modeFor(environment: String): SafetyDialerMode = when (environment.lowercase()) {
    "beta", "production" -> SafetyDialerMode.USER_VISIBLE
    else -> SafetyDialerMode.NO_OP
  }

  fun create(context: Context, environment: String = RuntimeEnvironment.name): SafetyDialer =
    when (modeFor(environment)) {
      SafetyDialerMode.NO_OP -> NoOpAuditDialer()
      SafetyDialerMode.USER_VISIBLE -> UserVisibleSafetyDialer(context)
    }
}
