/*
 * Coordinates wallet interactions (acquiring a session, signing in, and signing with a reused
 * authorization) while keeping an in-memory session flow and a persistent cache in step. Every
 * public operation runs through executeInteraction, which passes a WalletSession from link to a
 * block that calls authorize before doing any work. An epoch captured before each interaction lets
 * beginDisconnect invalidate work already in flight. authorize then refuses to store the result,
 * and errors surface as CANCELLED. Only acquireSession is serialized by the mutex.
 */
package seeker.model

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

internal class WalletInteraction(
	private val config: SeekerConnectConfig,
	private val link: WalletLink,
	private val authorizationCache: AuthorizationCache,
	private val presenter: ErrorHandler,
) {

	private val sessionState = MutableStateFlow<AuthorizationResult?>(null)

	private val session: StateFlow<AuthorizationResult?> = sessionState.asStateFlow()

	// Guards honored-disconnect semantics: bumped by beginDisconnect(). An in-flight
	// interaction that was disconnected fails with CANCELLED rather than repopulating session.
	@Volatile
	private var disconnectEpoch: Int = 0

	// Serializes acquireSession calls so concurrent callers never launch duplicate wallet prompts.
	private val sessionMutex = Mutex()

	// MARK: - Session

	suspend fun acquireSession(host: Any): AuthorizationResult {
		sessionMutex.withLock {
			// Checking inside the lock means a caller that waited on the mutex returns the session
			// the previous holder just saved, with no second prompt.
			getCachedSession()?.let { return it }

			// If beginDisconnect runs after this read, authorize sees a different epoch and throws
			// instead of saving.
			val epoch = disconnectEpoch
			return executeInteraction(host, walletUriBase = null) { wallet ->
				authorize(wallet, existing = null, signInPayload = null, epoch = epoch).first
			}
		}
	}

	suspend fun signIn(host: Any, payload: SeekerSignInPayload?): SeekerSignInResult {
		val cached = getCachedSession()
		val epoch = disconnectEpoch
		// Passing the cached walletUriBase and authToken lets the wallet reauthorize the existing
		// session rather than start a fresh one.
		val result = executeInteraction(host, walletUriBase = cached?.walletUriBase) { wallet ->
			authorize(wallet, existing = cached, signInPayload = payload, epoch = epoch)
		}
		// Reads the raw wallet response, not the merged authorization, so a sign-in result already
		// stored in the session does not satisfy this check.
		return result.second.signInResult
			?: throw SeekerException(
				SeekerException.ErrorCode.WALLET_ERROR,
				"The wallet returned no sign-in result",
			)
	}

	// Returns the in-memory session first, then the cached one. Does not take sessionMutex.
	suspend fun getCachedSession(): AuthorizationResult? {
		sessionState.value?.let { return it }
		// A cache hit is promoted into sessionState, so later calls skip the load.
		authorizationCache.load().let { cached ->
			if (cached != null) {
				sessionState.value = cached
				return cached
			}
		}
		return null
	}

	// MARK: - Repeat-use (reuses the cached session)

	suspend fun signAndSendTransactions(
		activity: Any,
		payloads: List<ByteArray>,
		sendOptions: SeekerSignAndSendOptions?,
	): List<ByteArray> = runWithSession(activity) { wallet, _ ->
		wallet.signAndSendTransactions(payloads, sendOptions)
	}

	suspend fun signMessages(
		activity: Any,
		addresses: List<String>,
		payloads: List<ByteArray>,
	): List<ByteArray> = runWithSession(activity) { wallet, _ ->
		wallet.signMessages(addresses, payloads)
	}

	suspend fun signTransactions(host: Any, payloads: List<ByteArray>): List<ByteArray> =
		runWithSession(host) { wallet, _ ->
			wallet.signTransactions(payloads)
		}

	suspend fun <T> runWithSession(
		host: Any,
		operation: suspend (WalletSession, AuthorizationResult) -> T,
	): T {
		val cached = getCachedSession()
		val epoch = disconnectEpoch
		return executeInteraction(host, walletUriBase = cached?.walletUriBase) { wallet ->
			val (authorization, _) = authorize(wallet, existing = cached, signInPayload = null, epoch = epoch)
			// The operation receives the freshly reauthorized result, not the possibly stale
			// cached one.
			operation(wallet, authorization)
		}
	}

	// MARK: - Availability

	fun checkAvailability() = link.checkAvailability(config)

	// MARK: - Disconnect

	suspend fun beginDisconnect() {
		// Incrementing before clearing ensures any interaction that captured the old epoch sees a
		// mismatch, even if it finishes after the clear.
		disconnectEpoch += 1
		disconnectInternal()
	}

	// MARK: - Internals

	private suspend fun <T> executeInteraction(
		host: Any,
		walletUriBase: String?,
		block: suspend (WalletSession) -> T,
	): T {
		val epochAtStart = disconnectEpoch

		// Coordinates the local cancel flag with transport-level cancellation of the
		// in-flight authorize/sign call.
		val completionSignal = CompletableDeferred<Unit>()

		try {
			return coroutineScope {
				val transportJob = coroutineContext.job
				// complete() returns true only once, so the scope's job is cancelled at most once,
				// whether the presenter or the finally below invokes the callback first.
				val endInteraction = presenter.track {
					// Cancels the in-flight wallet call the first time this is invoked.
					if (completionSignal.complete(Unit)) {
						transportJob.cancel()
					}
				}
				try {
					link.execute(host, config, walletUriBase, block)
				} finally {
					endInteraction()
				}
			}
		} catch (error: SeekerException) {
			// Any wallet error that arrives after a disconnect is reported as CANCELLED and is not
			// passed to the presenter.
			if (epochAtStart != disconnectEpoch) {
				throw disconnectedError(cause = error)
			}
			presenter.onError(error)
			throw error
		} catch (error: CancellationException) {
			// Converts only cancellations triggered by endInteraction: the signal has fired while
			// the caller is still active. If the caller itself was cancelled, the exception
			// propagates unchanged.
			if (completionSignal.isCompleted && coroutineContext.isActive) {
				throw SeekerException(
					SeekerException.ErrorCode.CANCELLED,
					"The wallet interaction was cancelled",
					error,
				)
			}
			throw error
		}
	}

	private suspend fun authorize(
		wallet: WalletSession,
		existing: AuthorizationResult?,
		signInPayload: SeekerSignInPayload?,
		epoch: Int,
	): Pair<AuthorizationResult, SeekerAuthorization> {
		val response = try {
			wallet.authorize(config.chain, existing?.authToken, signInPayload)
		} catch (error: SeekerException) {
			// A declined reauthorization of an existing session without a sign-in payload clears
			// that stale session, unless a disconnect already changed the epoch.
			if (
				existing != null &&
				signInPayload == null &&
				error.code == SeekerException.ErrorCode.AUTHORIZATION_DECLINED &&
				epoch == disconnectEpoch
			) {
				disconnectInternal()
			}
			throw error
		}

		// The existing session's sign-in result wins over a freshly fetched one.
		val signInResult = existing?.signInResult ?: wallet.fetchSignInResult()
		// Adopt the chain requested from the config.
		val authorization = AuthorizationResult(
			accounts = response.accounts,
			authToken = response.authToken,
			walletUriBase = response.walletUriBase ?: existing?.walletUriBase,
			chain = config.chain,
			signInResult = signInResult,
		)
		// Checked after the wallet call and before saving, so a disconnect during the call cannot
		// repopulate the cache or the flow.
		if (epoch != disconnectEpoch) {
			throw disconnectedError(cause = null)
		}

		authorizationCache.save(authorization)
		sessionState.value = authorization
		return authorization to response
	}

	/**
	 * Clears the cache before memory. getCachedSession would otherwise reload the old entry from
	 * the cache.
	 */
	private suspend fun disconnectInternal() {
		authorizationCache.clear()
		sessionState.value = null
	}

	private fun disconnectedError(cause: Throwable?): SeekerException = SeekerException(
		SeekerException.ErrorCode.CANCELLED,
		"Disconnected while the wallet interaction was in flight",
		cause,
	)
}
