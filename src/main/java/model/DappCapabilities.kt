package model

/**
 * What a dApp may ask for in one session. An absent limit means none is stated; transaction
 * versions are "legacy" or a version number.
 */
data class DappCapabilities(
    val maxMessagesPerRequest: Int?,
    val maxTransactionsPerRequest: Int?,
    val supportedTransactionVersions: List<Any>,
    val features: List<String>,
    val supportsSignAndSendTransactions: Boolean,
)
