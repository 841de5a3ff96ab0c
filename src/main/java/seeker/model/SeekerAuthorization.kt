/*
 * Holds authorized accounts, auth token, optional wallet URI base and sign-in result.
 */
package seeker.model

data class SeekerAuthorization(
    val accounts: List<SeekerAccount>,
    val authToken: String,
    val walletUriBase: String?,
    val signInResult: SeekerSignInResult?,
)
