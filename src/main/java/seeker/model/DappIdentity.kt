/*
 * Holds the name, URI and optional icon string that identify a dapp.
 */
package seeker.model

data class DappIdentity(
    val name: String,
    val uri: String,
    val icon: String?,
)
