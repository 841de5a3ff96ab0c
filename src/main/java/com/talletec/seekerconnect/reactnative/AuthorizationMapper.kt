/*
 * Converts wallet sign-in and authorization results into React Native bridge maps and arrays,
 * turning byte fields such as public keys and signatures into single-line Base64 strings. Every
 * map and array comes from the injected factories, so the mapper never builds bridge objects
 * itself. authorizationToMap nests one map per account and a capabilities map, both built by the
 * private helpers.
 */
package com.talletec.seekerconnect.reactnative

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import seeker.model.AuthorizationResult
import model.DappCapabilities
import seeker.model.SeekerAccount
import seeker.model.SeekerSignInResult

/**
 * Each map or array is taken from its own factory call, so nested values are never shared between
 * outputs.
 */
internal class AuthorizationMapper(
    private val newMap: () -> WritableMap,
    private val newArray: () -> WritableArray,
) {
    fun signInResultToMap(result: SeekerSignInResult): WritableMap = newMap().apply {
        putString("address", result.address)
        putString("publicKey", toBase64(result.publicKey))
        putString("signedMessage", toBase64(result.signedMessage))
        putString("signature", toBase64(result.signature))
    }

    fun authorizationToMap(authorization: AuthorizationResult): WritableMap = newMap().apply {
        putArray(
            "accounts",
            newArray().apply {
                // Accounts keep their order, and an empty account list still writes the key as an
                // empty array.
                authorization.accounts.forEach { pushMap(accountToMap(it)) }
            },
        )
        putString("authToken", authorization.authToken)
        putString("walletUriBase", authorization.walletUriBase)
        putString("chain", authorization.chain)
        putMap("capabilities", capabilitiesToMap(authorization.capabilities))
    }

    fun toBase64Array(values: List<ByteArray>): WritableArray =
        newArray().apply { values.forEach { pushString(toBase64(it)) } }

    /**
     * Returns the injected factory itself, not a new array, so other code can build arrays the
     * same way.
     */
    fun getArrayFactory(): () -> WritableArray = newArray

    private fun accountToMap(account: SeekerAccount): WritableMap = newMap().apply {
        putString("address", account.address)
        putString("publicKey", toBase64(account.publicKey))
        putString("label", account.label)
    }

    private fun capabilitiesToMap(capabilities: DappCapabilities): WritableMap =
        newMap().apply {
            // A null limit is left out of the map, so JavaScript sees the key as absent rather
            // than null.
            capabilities.maxMessagesPerRequest?.let { putInt("maxMessagesPerRequest", it) }
            capabilities.maxTransactionsPerRequest?.let { putInt("maxTransactionsPerRequest", it) }
            putArray(
                "supportedTransactionVersions",
                newArray().apply {
                    capabilities.supportedTransactionVersions.forEach {
                        // Numbers are pushed as ints, so a Double 1.9 becomes 1, and any
                        // non-number value is pushed as its toString text.
                        when (it) {
                            is Number -> pushInt(it.toInt())
                            else -> pushString(it.toString())
                        }
                    }
                },
            )
            putArray(
                "features",
                newArray().apply { capabilities.features.forEach { pushString(it) } },
            )
            putBoolean("supportsSignAndSendTransactions", capabilities.supportsSignAndSendTransactions)
        }
}
