package com.soldefen.beta

import javax.crypto.SecretKey

/**
 * Gives the key of one version. Without createIfMissing, an absent key throws
 * MissingLocalPayloadKeyException.
 */
interface LocalPayloadKeyProvider {
    fun key(version: Int, createIfMissing: Boolean): SecretKey
}
