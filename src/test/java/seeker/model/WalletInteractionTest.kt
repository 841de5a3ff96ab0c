package seeker.model

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The session rules of WalletInteraction, over a wallet that records what it is asked. */
class WalletInteractionTest {
    private val config = SeekerConnectConfig(DappIdentity("dApp", "https://d.app", null), "solana:devnet", "https://w", 1000)
    private val account = SeekerAccount("addr", byteArrayOf(1), null)
    private val tokensSeen = mutableListOf<String?>()
    private var sessions = 0
    private var decline = false
    private var gate: CompletableDeferred<Unit>? = null
    private var saved: AuthorizationResult? = null
    private val errors = mutableListOf<SeekerException.ErrorCode>()

    private val wallet = object : WalletSession {
        override suspend fun authorize(chain: String, authToken: String?, signInPayload: SeekerSignInPayload?): SeekerAuthorization {
            tokensSeen += authToken
            gate?.await()
            if (decline) throw SeekerException(SeekerException.ErrorCode.AUTHORIZATION_DECLINED, "no")
            return SeekerAuthorization(listOf(account), "token-${tokensSeen.size}", null, null)
        }

        override suspend fun fetchSignInResult(): SeekerSignInResult? = null

        override suspend fun signMessages(addresses: List<String>, payloads: List<ByteArray>) = payloads.map { it + 9 }

        override suspend fun signTransactions(payloads: List<ByteArray>) = payloads

        override suspend fun signAndSendTransactions(payloads: List<ByteArray>, options: SeekerSignAndSendOptions?) = payloads
    }

    private val interaction = WalletInteraction(
        config,
        object : WalletLink {
            override fun checkAvailability(config: SeekerConnectConfig) = WalletLink.Availability.AVAILABLE

            override suspend fun <T> execute(host: Any, config: SeekerConnectConfig, walletUriBase: String?, block: suspend (WalletSession) -> T): T {
                sessions++
                return block(wallet)
            }
        },
        object : AuthorizationCache {
            override fun load() = saved

            override fun save(result: AuthorizationResult) { saved = result }

            override fun clear() { saved = null }
        },
        object : ErrorHandler {
            override fun track(cancel: () -> Unit): () -> Unit = {}

            override fun onError(error: SeekerException) { errors += error.code }
        },
    )

    @Test
    fun aSessionIsReusedAndReauthorizedWithItsToken() = runBlocking {
        val first = interaction.acquireSession(Unit)
        assertEquals(first, interaction.acquireSession(Unit))
        assertEquals(1, sessions)
        assertEquals("solana:devnet", first.chain)

        val signed = interaction.signMessages(Unit, listOf("addr"), listOf(byteArrayOf(5)))
        assertEquals(listOf(5, 9), signed.single().map { it.toInt() })
        assertEquals(listOf(null, "token-1"), tokensSeen)
        assertEquals("token-2", saved!!.authToken)
    }

    @Test
    fun aDisconnectDuringACallCancelsItAndSavesNothing() = runBlocking {
        gate = CompletableDeferred()
        val call = async { runCatching { interaction.acquireSession(Unit) } }
        yield()
        interaction.beginDisconnect()
        gate!!.complete(Unit)
        val error = call.await().exceptionOrNull() as SeekerException
        assertEquals(SeekerException.ErrorCode.CANCELLED, error.code)
        assertNull(saved)
        assertNull(interaction.getCachedSession())
    }

    @Test
    fun aRefusedReauthorizationDropsTheSavedSessionButARefusedSignInKeepsIt() = runBlocking {
        interaction.acquireSession(Unit)
        decline = true
        val payload = SeekerSignInPayload("d.app", null, null, null, null, null, null, null, null, null, null, null)
        assertThrows(SeekerException::class.java) { runBlocking { interaction.signIn(Unit, payload) } }
        assertEquals("token-1", saved!!.authToken)

        assertThrows(SeekerException::class.java) { runBlocking { interaction.signTransactions(Unit, listOf(byteArrayOf(1))) } }
        assertNull(saved)
        assertNull(interaction.getCachedSession())
        assertEquals(List(2) { SeekerException.ErrorCode.AUTHORIZATION_DECLINED }, errors)
    }
}
