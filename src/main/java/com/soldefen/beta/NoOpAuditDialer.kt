package com.soldefen.beta

/**
 * Never dials and always returns a failed result in NO_OP mode.
 */
class NoOpAuditDialer : SafetyDialer {
    override fun open(number: String) = SafetyDialResult(false, SafetyDialerMode.NO_OP)
}
