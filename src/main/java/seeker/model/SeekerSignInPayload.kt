package seeker.model

/**
 * Sign-in payload. All fields are nullable.
 */
data class SeekerSignInPayload(
    val domain: String?,
    val address: String?,
    val statement: String?,
    val uri: String?,
    val version: String?,
    val chainId: String?,
    val nonce: String?,
    val issuedAt: String?,
    val expirationTime: String?,
    val notBefore: String?,
    val requestId: String?,
    val resources: List<String>?,
)
