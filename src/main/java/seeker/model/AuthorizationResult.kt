package seeker.model

import model.DappCapabilities

/** The session a wallet granted: its accounts, the token to reauthorize with, and what it supports. */
data class AuthorizationResult(
    val accounts: List<SeekerAccount>,
    val authToken: String,
    val walletUriBase: String?,
    val chain: String,
    val signInResult: SeekerSignInResult?,
    val capabilities: DappCapabilities = SUPPORTED_CAPABILITIES,
)

/** What this library supports: no stated limits, legacy and version 0 transactions, every call. */
private val SUPPORTED_CAPABILITIES = DappCapabilities(
    maxMessagesPerRequest = null,
    maxTransactionsPerRequest = null,
    supportedTransactionVersions = listOf("legacy", 0),
    features = listOf("signMessages", "signTransactions", "signAndSendTransactions", "signIn"),
    supportsSignAndSendTransactions = true,
)
