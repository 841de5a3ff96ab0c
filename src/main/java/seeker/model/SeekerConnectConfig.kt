/*
 * Holds the dapp identity, chain, first-connect wallet base URI and association timeout.
 */
package seeker.model

data class SeekerConnectConfig(
    val identity: DappIdentity,
    val chain: String,
    val firstConnectWalletBaseUri: String,
    val associationTimeoutMs: Long,
)
