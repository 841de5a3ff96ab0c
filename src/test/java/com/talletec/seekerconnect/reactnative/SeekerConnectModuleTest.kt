/*
 * Runs SeekerConnectModule as React Native would, through ReactHost: each call gets a proxy
 * promise, and the main looper runs until it settles, while the wallet intent the module launches
 * is started as an activity. StandInWallet.behaviour decides whether that wallet answers, refuses
 * or stays silent, and StandInWallet.requests records what it received. The wallet behaviour and
 * SeekerConnectModule.dialogs are shared beyond one test instance, so reset puts them back after
 * every test. Saved sessions outlive a host, which is how the restore tests see them from a new
 * module.
 */
package com.talletec.seekerconnect.reactnative

import android.util.Base64
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.talletec.seekerconnect.example.ReactHost
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import standin.wallet.StandInWallet
import standin.wallet.StandInWallet.Behaviour

/** Jobs 1-12: the module as React Native calls it, with the stand-in wallet. */
@RunWith(RobolectricTestRunner::class)
class SeekerConnectModuleTest {
    /**
     * A new host, and so a new module and activity, for each test.
     */
    private val host = ReactHost()

    @After
    fun reset() {
        // Without this, a SILENT wallet or an open dialog would carry over into the next test.
        StandInWallet.behaviour = Behaviour.ANSWER
        SeekerConnectModule.dialogs.dismiss()
    }

    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    private fun bytes(text: String?) = Base64.decode(text, Base64.NO_WRAP)

    /**
     * Extra arguments are appended as alternating keys and values after the required identity.
     */
    private fun config(vararg more: Any) =
        JavaOnlyMap.of("identity", JavaOnlyMap.of("name", "Test dApp", "uri", "https://test.dapp"), *more)

    /**
     * Asserts that configure resolved; on lets the same helper configure a second host.
     */
    private fun configure(vararg more: Any, on: ReactHost = host) =
        assertEquals("resolve", on.call { configure(config(*more), it) }.method)

    /**
     * A rejection's first argument is its error code; every resolution becomes "resolved".
     */
    private fun outcome(call: com.talletec.seekerconnect.reactnative.SeekerConnectModule.(com.facebook.react.bridge.Promise) -> Unit) =
        host.call(call).run { if (method == "reject") args[0] else "resolved" }

    /** Configures and connects; gives the account's address. */
    private fun connected(): String {
        configure()
        // Gives the first account's address, which the signing tests must pass back to the wallet.
        return (host.call { connect(it) }.value as ReadableMap).getArray("accounts")!!.getMap(0)!!.getString("address")!!
    }

    /** A signed payload is the payload followed by the wallet's signature over it. */
    private fun assertSigned(payload: String, signed: ByteArray) {
        // Drops the last 64 bytes: "hello" signed is 69 bytes, and its first 5 must be the
        // payload.
        assertEquals(payload, String(signed.copyOf(signed.size - 64)))
        // The last 64 bytes must verify as the wallet's signature over the payload.
        assertTrue(StandInWallet.verify(payload.toByteArray(), signed.copyOfRange(signed.size - 64, signed.size)))
    }

    @Test
    fun packageRegistersTheModuleAndTheButton() {
        // The names JS uses to look up the module and the native component.
        assertEquals("SeekerConnect", host.module.name)
        assertEquals("SeekerConnectButton", host.buttonManager.name)
    }

    @Test
    fun configureRejectsBadConfigsAndKeepsThePreviousClient() {
        // Before any configure, calls reject with NOT_CONFIGURED.
        assertEquals("NOT_CONFIGURED", outcome { walletAvailability(it) })
        configure()
        // The refused config leaves the earlier client working, so availability still answers.
        assertEquals("INVALID_ARGUMENT", outcome { configure(JavaOnlyMap(), it) })
        assertEquals("AVAILABLE", host.call { walletAvailability(it) }.value)
    }

    @Test
    fun walletAvailabilityTellsWhetherAWalletAnswers() {
        configure()
        assertEquals("AVAILABLE", host.call { walletAvailability(it) }.value)
        // A base URI that no wallet answers reports UNAVAILABLE.
        configure("firstConnectWalletBaseUri", "https://nowallet.example")
        assertEquals("UNAVAILABLE", host.call { walletAvailability(it) }.value)
    }

    @Test
    fun connectResolvesTheWalletsAccountAndSavesTheSession() {
        configure()
        val session = host.call { connect(it) }.value as ReadableMap
        val account = session.getArray("accounts")!!.getMap(0)!!
        assertEquals(StandInWallet.address, account.getString("address"))
        assertArrayEquals(StandInWallet.publicKey, bytes(account.getString("publicKey")))
        assertEquals("solana:mainnet", session.getString("chain"))
        assertEquals("https://connect.example", session.getString("walletUriBase"))
        assertTrue(session.getMap("capabilities")!!.getBoolean("supportsSignAndSendTransactions"))
        // restore gives back the same authToken the connect saved.
        val saved = host.call { restore(it) }.value as ReadableMap
        assertEquals(session.getString("authToken"), saved.getString("authToken"))
    }

    @Test
    fun connectFailuresRejectWithTheirCodeAndShowTheirDialog() {
        StandInWallet.behaviour = Behaviour.REFUSE
        configure()
        assertEquals("AUTHORIZATION_DECLINED", outcome { connect(it) })
        assertEquals("Connection declined", host.texts(host.dialog()!!).first())
        // The dialog is closed before the next case, so the next dialog() check sees only the new
        // one.
        host.tap(host.dialog()!!, "Close")

        StandInWallet.behaviour = Behaviour.SILENT
        // A 200 ms timeout lets the silent wallet fail well inside runUntil's 10 s limit.
        configure("associationTimeoutMs", 200.0)
        assertEquals("ASSOCIATION_FAILED", outcome { connect(it) })
        assertEquals("We can\u2019t find your Seeker", host.texts(host.dialog()!!).first())
        host.tap(host.dialog()!!, "Close")

        configure("firstConnectWalletBaseUri", "https://nowallet.example")
        // With no wallet behind the base URI, connect rejects NO_WALLET_FOUND.
        assertEquals("NO_WALLET_FOUND", outcome { connect(it) })

        // Once the host is destroyed, the module has no activity to launch from.
        host.context.onHostDestroy()
        assertEquals("NO_ACTIVITY", outcome { connect(it) })
    }

    @Test
    fun restoreFindsTheSessionFromAModuleCreatedAnew() {
        configure()
        // Before any connect, nothing is saved and restore resolves null.
        assertNull(host.call { restore(it) }.value)
        val token = (host.call { connect(it) }.value as ReadableMap).getString("authToken")
        // A second host builds a new module, so the token it restores can only come from saved
        // storage.
        val relaunched = ReactHost()
        configure(on = relaunched)
        assertEquals(token, (relaunched.call { restore(it) }.value as ReadableMap).getString("authToken"))
    }

    @Test
    fun disconnectDropsTheSessionAndCancelsTheCallInFlight() {
        connected()
        assertEquals("resolved", outcome { disconnect(it) })
        assertNull(host.call { restore(it) }.value)
        // Disconnect also clears the saved session: a fresh host restores nothing.
        assertNull(ReactHost().apply { configure(on = this) }.call { restore(it) }.value)

        StandInWallet.behaviour = Behaviour.SILENT
        configure("associationTimeoutMs", 300.0)
        // start returns at once, leaving connect waiting on the silent wallet.
        val pending = host.start { connect(it) }
        host.call { disconnect(it) }
        host.runUntil { pending() != null }
        // The pending call ends as CANCELLED from the disconnect, not as an association timeout.
        assertEquals("CANCELLED", pending()!!.args[0])
    }

    @Test
    fun signInResolvesTheWalletsSignatureOverTheSignInMessage() {
        configure()
        // Only configure comes first: signIn works without an earlier connect.
        val result = host.call { signIn(JavaOnlyMap.of("domain", "test.dapp", "nonce", "n-42"), it) }.value as ReadableMap
        val message = bytes(result.getString("signedMessage"))
        // The domain and nonce passed in appear in the message the wallet signed.
        assertTrue(String(message).startsWith("test.dapp wants you to sign in"))
        assertTrue(String(message).contains("nonce: n-42"))
        assertTrue(StandInWallet.verify(message, bytes(result.getString("signature"))))
        assertEquals(StandInWallet.address, result.getString("address"))
    }

    @Test
    fun signMessagesSignsEachMessage() {
        val address = connected()
        // Addresses and payloads go in as base64, and one signed result comes back for each
        // payload.
        val signed = host.call { signMessages(JavaOnlyArray.of(address), JavaOnlyArray.of(base64("hello")), it) }.value as ReadableArray
        assertEquals(1, signed.size())
        assertSigned("hello", bytes(signed.getString(0)))
    }

    @Test
    fun signTransactionsSignsEachPayload() {
        connected()
        val signed = host.call { signTransactions(JavaOnlyArray.of(base64("tx-1"), base64("tx-2")), it) }.value as ReadableArray
        // Results come back in payload order.
        assertSigned("tx-1", bytes(signed.getString(0)))
        assertSigned("tx-2", bytes(signed.getString(1)))
    }

    @Test
    fun signAndSendTransactionsGivesSignaturesAndPassesTheOptions() {
        connected()
        val options = JavaOnlyMap.of("commitment", "finalized", "skipPreflight", true)
        val signatures = host.call { signAndSendTransactions(JavaOnlyArray.of(base64("tx")), options, it) }.value as ReadableArray
        // signAndSendTransactions gives the bare signature, not the payload followed by it.
        assertTrue(StandInWallet.verify("tx".toByteArray(), bytes(signatures.getString(0))))
        // The last request the wallet received carried the options unchanged.
        val received = StandInWallet.requests.last().getJSONObject("params").getJSONObject("options")
        assertEquals("finalized", received.getString("commitment"))
        assertTrue(received.getBoolean("skipPreflight"))
    }

    @Test
    fun transactRunsEveryRequestInOneWalletSession() {
        val address = connected()
        // Counting authorize requests before and after shows how many wallet sessions transact
        // opened.
        val sessionsBefore = StandInWallet.requests.count { it.getString("method") == "authorize" }
        val requests = JavaOnlyArray.of(
            JavaOnlyMap.of("method", "signMessages", "addresses", JavaOnlyArray.of(address), "payloads", JavaOnlyArray.of(base64("m"))),
            JavaOnlyMap.of("method", "signTransactions", "payloads", JavaOnlyArray.of(base64("t"))),
            JavaOnlyMap.of("method", "signAndSendTransactions", "payloads", JavaOnlyArray.of(base64("s"))),
        )
        // One result array per request, in request order.
        val results = host.call { transact(requests, it) }.value as ReadableArray
        // Exactly one more authorize means all three requests shared a single session.
        assertEquals(sessionsBefore + 1, StandInWallet.requests.count { it.getString("method") == "authorize" })
        assertSigned("m", bytes(results.getArray(0)!!.getString(0)))
        assertSigned("t", bytes(results.getArray(1)!!.getString(0)))
        assertTrue(StandInWallet.verify("s".toByteArray(), bytes(results.getArray(2)!!.getString(0))))

        // An unknown method and a request missing its payloads both reject with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", outcome { transact(JavaOnlyArray.of(JavaOnlyMap.of("method", "burn")), it) })
        assertEquals("INVALID_ARGUMENT", outcome { transact(JavaOnlyArray.of(JavaOnlyMap.of("method", "signTransactions")), it) })
    }

    @Test
    fun closingTheWaitingDialogCancelsTheCall() {
        StandInWallet.behaviour = Behaviour.SILENT
        // A 60 s timeout is longer than runUntil's 10 s limit, so a close that failed to cancel
        // would fail the test instead of timing out quietly.
        configure("associationTimeoutMs", 60_000.0)
        // Three ways to close: the text button, the described control, and the back press.
        val closes = listOf<(View) -> Unit>(
            { host.tap(it, "Close") },
            { host.tap(it, "Close", described = true) },
            { ShadowDialog.getLatestDialog().onBackPressed() },
        )
        for (close in closes) {
            val pending = host.start { connect(it) }
            // Waits for the waiting card before closing, so the close hits that dialog.
            host.runUntil { host.dialog()?.let(host::texts)?.contains("Continue in your Seeker Wallet") == true }
            close(host.dialog()!!)
            host.runUntil { pending() != null }
            assertEquals("CANCELLED", pending()!!.args[0])
            // After each close the dialog is gone, so the next round starts clean.
            assertNull(host.dialog())
        }
    }
}
