/*
 * Signals a local payload whose format the crypto layer cannot handle.
 */
package com.soldefen.beta

class UnsupportedLocalPayloadException : LocalPayloadCryptoException("local_payload_format_unsupported")
