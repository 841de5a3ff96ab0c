/*
 * Runs each wallet session over a loopback TCP socket. execute opens a one-connection server,
 * launches the wallet's association intent from the host activity, waits for the wallet to
 * connect, and then hands a LinkSession to the caller's block. Link owns the sockets and turns the
 * blocking accept, write and read into cancellable suspend calls on the IO dispatcher, mapping
 * failures to SeekerException codes. LinkSession builds each request's JSON params and reads the
 * result keys back with the shared base64 and account converters. The link is closed in every
 * outcome, which ends any read still blocked.
 */
package platform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import seeker.model.SeekerAuthorization
import seeker.model.SeekerConnectConfig
import seeker.model.SeekerException
import seeker.model.SeekerException.ErrorCode
import seeker.model.SeekerSignAndSendOptions
import seeker.model.SeekerSignInPayload
import seeker.model.SeekerSignInResult
import seeker.model.WalletLink
import seeker.model.WalletSession

/**
 * Reaches the wallet app over this library's own protocol:
 * 1. The adapter listens on a loopback port and launches ACTION_VIEW on
 *    `<walletUriBase>/associate?port=<port>` from the host activity; the wallet connects to that
 *    port within the config's associationTimeoutMs.
 * 2. Each request is one JSON object on one line, `{"method": ..., "params": {...}}`; the wallet
 *    answers each with one line, `{"result": {...}}` or `{"error": {"code": ..., "message": ...}}`,
 *    where code is a [SeekerException.ErrorCode] name.
 * Methods and their results: authorize {identity, chain, authToken?, signInPayload?} ->
 * {accounts, authToken, walletUriBase?, signInResult?}; signMessages {addresses, payloads} and
 * signTransactions {payloads} -> {signedPayloads}; signAndSendTransactions {payloads, options?} ->
 * {signatures}. Bytes are base64.
 */
internal class WalletAdapter(private val context: Context) : WalletLink {

    /**
     * Only asks the package manager whether something resolves the intent. The port in the URI is
     * 0 here, and nothing is launched or listened on.
     */
    override fun checkAvailability(config: SeekerConnectConfig): WalletLink.Availability =
        if (answers(associationIntent(config.firstConnectWalletBaseUri, 0))) {
            WalletLink.Availability.AVAILABLE
        } else {
            WalletLink.Availability.UNAVAILABLE
        }

    override suspend fun <T> execute(
        host: Any,
        config: SeekerConnectConfig,
        walletUriBase: String?,
        block: suspend (WalletSession) -> T,
    ): T {
        // Port 0 lets the system pick a free port, the backlog is 1, and only the loopback address
        // is bound, so only an app on this device can connect.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val link = Link(server)
        try {
            // A given walletUriBase takes precedence over the config's first-connect base.
            val intent = associationIntent(walletUriBase ?: config.firstConnectWalletBaseUri, server.localPort)
            // Checked before launching, so a missing wallet app surfaces as NO_WALLET_FOUND rather
            // than as a failed startActivity.
            if (!answers(intent)) {
                throw SeekerException(ErrorCode.NO_WALLET_FOUND, "No wallet app answers ${intent.data}")
            }
            (host as Activity).startActivity(intent)
            // Set before accept so that it bounds the wait. The clamp raises 0, which would wait
            // forever, and any negative value to 1 ms, and caps values above Int.MAX_VALUE. So 300
            // gives 300 ms and 0 gives 1 ms.
            server.soTimeout = config.associationTimeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
            link.connect()
            return block(LinkSession(link, config))
        } finally {
            // Runs on success, on any exception and on cancellation, so the port never outlives
            // the call.
            link.close()
        }
    }

    /**
     * Trailing slashes are trimmed, so a base with or without a final slash gives
     * ".../associate?port=N" with a single slash.
     */
    private fun associationIntent(base: String, port: Int) =
        Intent(Intent.ACTION_VIEW, Uri.parse("${base.trimEnd('/')}/associate?port=$port"))

    private fun answers(intent: Intent): Boolean = intent.resolveActivity(context.packageManager) != null

    /** The loopback connection; closing it, also from a cancelled call, ends any read at once. */
    private class Link(private val server: ServerSocket) : Closeable {
        /**
         * Volatile because close can run on the cancelling thread while connect sets the field on
         * an IO thread. The field stays null until accept returns, so a close before then shuts
         * only the server.
         */
        @Volatile private var socket: Socket? = null
        /**
         * Set only by connect. execute calls connect before handing out the session, so request
         * never meets these unset.
         */
        private lateinit var reader: BufferedReader
        private lateinit var writer: PrintWriter

        suspend fun connect() {
            val accepted = try {
                // Blocks until the wallet connects or soTimeout expires; a close from cancellation
                // also ends the wait.
                blocking { server.accept() }
            } catch (e: SocketTimeoutException) {
                throw SeekerException(ErrorCode.ASSOCIATION_FAILED, "The wallet did not connect in time", e)
            } catch (e: IOException) {
                throw SeekerException(ErrorCode.ASSOCIATION_FAILED, "The wallet could not connect", e)
            }
            socket = accepted
            reader = BufferedReader(InputStreamReader(accepted.getInputStream(), Charsets.UTF_8))
            // autoFlush is on, so each println below reaches the wallet at once.
            writer = PrintWriter(accepted.getOutputStream().writer(Charsets.UTF_8), true)
        }

        /**
         * A request is one written line followed by one read line, so requests on one link must
         * run one after another.
         */
        suspend fun request(method: String, params: JSONObject): JSONObject {
            val reply = try {
                blocking {
                    writer.println(JSONObject().put("method", method).put("params", params))
                    // PrintWriter swallows write errors, and checkError is the only way to see
                    // one.
                    if (writer.checkError()) throw IOException("write failed")
                    // readLine gives null once the wallet closes its end, and that becomes
                    // SESSION_CLOSED below.
                    reader.readLine() ?: throw IOException("The wallet closed the connection")
                }
            } catch (e: IOException) {
                throw SeekerException(ErrorCode.SESSION_CLOSED, "The connection to the wallet was lost", e)
            }
            val json = JSONObject(reply)
            json.optJSONObject("error")?.let { error ->
                val code = ErrorCode.entries.find { it.name == error.optString("code") } ?: ErrorCode.WALLET_ERROR
                throw SeekerException(code, error.optString("message", "The wallet refused $method"))
            }
            return json.getJSONObject("result")
        }

        /** Runs [call] on an IO thread; cancelling the caller closes the link, which ends the call. */
        private suspend fun <T> blocking(call: () -> T): T = suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { close() }
            // runCatching turns a thrown exception into a failed Result, so resumeWith rethrows it
            // in the caller; a resume after cancellation is ignored.
            Dispatchers.IO.asExecutor().execute { continuation.resumeWith(runCatching(call)) }
        }

        override fun close() {
            // Closing the server ends a blocked accept, and closing the socket ends a blocked
            // read, each with an exception.
            server.close()
            socket?.close()
        }
    }

    private class LinkSession(private val link: Link, private val config: SeekerConnectConfig) : WalletSession {
        /**
         * Holds the latest authorize's sign-in result, so fetchSignInResult needs no further
         * wallet round trip.
         */
        private var signInResult: SeekerSignInResult? = null

        override suspend fun authorize(
            chain: String,
            authToken: String?,
            signInPayload: SeekerSignInPayload?,
        ): SeekerAuthorization {
            // org.json drops keys put with null, so a null icon, authToken or signInPayload is
            // absent from what the wallet receives.
            val identity = JSONObject()
                .put("name", config.identity.name)
                .put("uri", config.identity.uri)
                .put("icon", config.identity.icon)
            val params = JSONObject()
                .put("identity", identity)
                .put("chain", chain)
                .put("authToken", authToken)
                .put("signInPayload", signInPayload?.let(::payloadJson))
            val result = link.request("authorize", params)
            // Replaced on every authorize, so a later authorize without sign-in clears it.
            signInResult = signInFrom(result.optJSONObject("signInResult"))
            return SeekerAuthorization(
                accounts = accountsFrom(result.getJSONArray("accounts")),
                authToken = result.getString("authToken"),
                walletUriBase = result.stringOrNull("walletUriBase"),
                signInResult = signInResult,
            )
        }

        override suspend fun fetchSignInResult(): SeekerSignInResult? = signInResult

        override suspend fun signMessages(addresses: List<String>, payloads: List<ByteArray>): List<ByteArray> =
            bytesList(
                link.request("signMessages", JSONObject().put("addresses", JSONArray(addresses)).put("payloads", texts(payloads))),
                "signedPayloads",
            )

        override suspend fun signTransactions(payloads: List<ByteArray>): List<ByteArray> =
            bytesList(link.request("signTransactions", JSONObject().put("payloads", texts(payloads))), "signedPayloads")

        override suspend fun signAndSendTransactions(
            payloads: List<ByteArray>,
            options: SeekerSignAndSendOptions?,
        ): List<ByteArray> {
            val params = JSONObject().put("payloads", texts(payloads)).put("options", options?.let(::optionsJson))
            return bytesList(link.request("signAndSendTransactions", params), "signatures")
        }

        private fun texts(payloads: List<ByteArray>) = JSONArray(payloads.map(::textOf))

        private fun bytesList(result: JSONObject, key: String): List<ByteArray> {
            val array = result.getJSONArray(key)
            // The base64 strings are decoded in order, so the results line up with the payloads
            // sent.
            return List(array.length()) { bytesOf(array.getString(it)) }
        }

        private fun payloadJson(payload: SeekerSignInPayload) = JSONObject()
            .put("domain", payload.domain)
            .put("address", payload.address)
            .put("statement", payload.statement)
            .put("uri", payload.uri)
            .put("version", payload.version)
            .put("chainId", payload.chainId)
            .put("nonce", payload.nonce)
            .put("issuedAt", payload.issuedAt)
            .put("expirationTime", payload.expirationTime)
            .put("notBefore", payload.notBefore)
            .put("requestId", payload.requestId)
            .put("resources", payload.resources?.let(::JSONArray))

        private fun optionsJson(options: SeekerSignAndSendOptions) = JSONObject()
            .put("minContextSlot", options.minContextSlot)
            .put("commitment", options.commitment)
            .put("skipPreflight", options.skipPreflight)
            .put("maxRetries", options.maxRetries)
            .put("waitForCommitmentToSendNextTransaction", options.waitForCommitmentToSendNextTransaction)
    }
}
