package seeker.model

/** Reaches the wallet app: tells whether one answers, and runs one wallet session at a time. */
interface WalletLink {
    enum class Availability { AVAILABLE, UNAVAILABLE }

    /** Whether a wallet app answers the association request for [config]. */
    fun checkAvailability(config: SeekerConnectConfig): Availability

    /**
     * Launches the wallet from [host], at [walletUriBase] or else the config's first-connect base,
     * and runs [block] in one session with it; the link closes when [block] ends or is cancelled.
     */
    suspend fun <T> execute(
        host: Any,
        config: SeekerConnectConfig,
        walletUriBase: String?,
        block: suspend (WalletSession) -> T,
    ): T
}

/** One open session with the wallet app. Every call fails with a [SeekerException]. */
interface WalletSession {
    /** Authorizes, or reauthorizes with [authToken]; a [signInPayload] asks to sign in as well. */
    suspend fun authorize(
        chain: String,
        authToken: String?,
        signInPayload: SeekerSignInPayload?,
    ): SeekerAuthorization

    /** The sign-in result of this session's authorization, if it signed in. */
    suspend fun fetchSignInResult(): SeekerSignInResult?

    suspend fun signMessages(addresses: List<String>, payloads: List<ByteArray>): List<ByteArray>

    suspend fun signTransactions(payloads: List<ByteArray>): List<ByteArray>

    suspend fun signAndSendTransactions(
        payloads: List<ByteArray>,
        options: SeekerSignAndSendOptions?,
    ): List<ByteArray>
}

/** Keeps the last authorization across restarts. */
interface AuthorizationCache {
    fun load(): AuthorizationResult?

    fun save(result: AuthorizationResult)

    fun clear()
}

/** Shows the user what a wallet call is doing. */
interface ErrorHandler {
    /** Shows that a call is in flight, which [cancel] ends; the returned function hides it again. */
    fun track(cancel: () -> Unit): () -> Unit

    fun onError(error: SeekerException)
}
