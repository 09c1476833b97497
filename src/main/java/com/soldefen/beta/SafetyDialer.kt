/*
 * Contract for opening a phone number and reporting the outcome.
 */
package com.soldefen.beta

interface SafetyDialer {
  fun open(number: String): SafetyDialResult
}
