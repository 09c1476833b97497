/*
 * Checks a phone number and opens the system dialer prefilled with it, so the user places the
 * call.
 */
package com.soldefen.beta

import android.content.Context
import android.content.Intent
import android.net.Uri

class UserVisibleSafetyDialer(
  private val context: Context
) : SafetyDialer {
  override fun open(number: String): SafetyDialResult {
    // An optional plus, then 6–15 digits: "+441234567" passes, while "12-34" throws
    // IllegalArgumentException.
    require(number.matches(Regex("^\\+?[0-9]{6,15}$"))) { "invalid_phone_number" }
    context.startActivity(
      Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    return SafetyDialResult(opened = true, mode = SafetyDialerMode.USER_VISIBLE)
  }
}
