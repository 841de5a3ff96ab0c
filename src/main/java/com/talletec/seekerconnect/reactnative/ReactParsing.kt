/*
 * Reads JavaScript-supplied ReadableMaps into the connection config, the send options and the
 * sign-in payload. It also holds the Base64 and required-key helpers that the mapper shares. A
 * missing required field throws IllegalArgumentException naming the key, while optional fields
 * become null or fall back to fixed defaults. parseConfig needs an identity object with a name and
 * a uri, and everything else is optional.
 */
package com.talletec.seekerconnect.reactnative

import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import seeker.model.DappIdentity
import seeker.model.SeekerConnectConfig
import seeker.model.SeekerSignAndSendOptions
import seeker.model.SeekerSignInPayload

internal fun parseConfig(config: ReadableMap): SeekerConnectConfig {
    val identity = config.getRequiredMap("identity")
    return SeekerConnectConfig(
        identity = DappIdentity(
            name = identity.getRequiredString("name"),
            uri = identity.getRequiredString("uri"),
            icon = identity.getStringOrNull("icon"),
        ),
        chain = config.getStringOrNull("chain") ?: "solana:mainnet",
        firstConnectWalletBaseUri = config.getStringOrNull("firstConnectWalletBaseUri")
            ?: "https://connect.example",
        associationTimeoutMs = if (config.hasKey("associationTimeoutMs")) {
            // Bridge numbers are read as doubles and truncated toward zero, so 1500.9 becomes 1500
            // ms, and without the key the timeout is 30000 ms.
            config.getDouble("associationTimeoutMs").toLong()
        } else {
            30_000L
        },
    )
}

internal fun parseSendOptions(map: ReadableMap?): SeekerSignAndSendOptions? {
    // A missing options map yields null, not an options object with every field null.
    if (map == null) return null
    return SeekerSignAndSendOptions(
        minContextSlot = if (map.hasKey("minContextSlot")) map.getInt("minContextSlot") else null,
        commitment = map.getStringOrNull("commitment"),
        skipPreflight = if (map.hasKey("skipPreflight")) map.getBoolean("skipPreflight") else null,
        maxRetries = if (map.hasKey("maxRetries")) map.getInt("maxRetries") else null,
        waitForCommitmentToSendNextTransaction = if (map.hasKey("waitForCommitmentToSendNextTransaction")) {
            map.getBoolean("waitForCommitmentToSendNextTransaction")
        } else {
            null
        },
    )
}

/**
 * Unlike parseSendOptions, a null map still yields a payload, with every field null.
 */
internal fun parseSignInPayload(map: ReadableMap?): SeekerSignInPayload =
    SeekerSignInPayload(
        domain = map?.getStringOrNull("domain"),
        address = map?.getStringOrNull("address"),
        statement = map?.getStringOrNull("statement"),
        uri = map?.getStringOrNull("uri"),
        version = map?.getStringOrNull("version"),
        chainId = map?.getStringOrNull("chainId"),
        nonce = map?.getStringOrNull("nonce"),
        issuedAt = map?.getStringOrNull("issuedAt"),
        expirationTime = map?.getStringOrNull("expirationTime"),
        notBefore = map?.getStringOrNull("notBefore"),
        requestId = map?.getStringOrNull("requestId"),
        resources = if (map != null && map.hasKey("resources")) {
            // When the key is present, every element must be a string or toStringList throws.
            map.getArray("resources")?.toStringList()
        } else null,
    )

/**
 * Each string is decoded without line wrapping, and a malformed string makes Base64.decode throw
 * IllegalArgumentException.
 */
internal fun ReadableArray.decodeBase64Array(): List<ByteArray> =
    toStringList().map { Base64.decode(it, Base64.NO_WRAP) }

/**
 * Absent keys and null values both end in the same Missing object error.
 */
internal fun ReadableMap.getRequiredMap(key: String): ReadableMap =
    (if (hasKey(key)) getMap(key) else null) ?: throw IllegalArgumentException("Missing object: $key")

internal fun ReadableMap.getRequiredArray(key: String): ReadableArray =
    (if (hasKey(key)) getArray(key) else null) ?: throw IllegalArgumentException("Missing array: $key")

private fun ReadableMap.getRequiredString(key: String): String =
    getStringOrNull(key) ?: throw IllegalArgumentException("Missing string: $key")

/**
 * Null-valued keys count as absent, so getRequiredString reports them as missing rather than
 * returning null.
 */
private fun ReadableMap.getStringOrNull(key: String): String? =
    if (hasKey(key) && !isNull(key)) getString(key) else null

/**
 * Builds the list by index, and a null element throws with its position, for example index 2 for
 * a, b, null.
 */
fun ReadableArray.toStringList(): List<String> =
    List(size()) { i -> getString(i) ?: throw IllegalArgumentException("Expected a string at index $i") }

/**
 * NO_WRAP keeps the output on one line with no trailing newline, matching the NO_WRAP decoding in
 * decodeBase64Array.
 */
internal fun toBase64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)
