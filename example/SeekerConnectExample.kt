/*
 * Drives SeekerConnectModule through a ReactHost the way a React Native app would, and prints each
 * promise's outcome instead of asserting on it. The calls run in order against shared state.
 * Configure comes before connect, the address from connect feeds the signing calls, and disconnect
 * comes before the last restore. StandInWallet.behaviour is switched between runs to REFUSE,
 * SILENT and ANSWER to reach the dialogs, whose Close buttons are tapped. A last run shows the
 * native button and lists the events its tap dispatched.
 */
package com.talletec.seekerconnect.example

import android.util.Base64
import androidx.compose.ui.platform.ComposeView
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.talletec.seekerconnect.reactnative.SeekerConnectModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.wallet.StandInWallet

/**
 * The example: what a React Native app does with the module, played under Robolectric with the
 * stand-in wallet. Start: mvn -q test -Dtest=SeekerConnectExample
 */
@RunWith(RobolectricTestRunner::class)
class SeekerConnectExample {

    /**
     * NO_WRAP keeps each payload on one line, the form the platform code decodes with bytesOf.
     */
    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * JavaOnlyMap.of takes alternating keys and values, so [more] must come in pairs, such as
     * "associationTimeoutMs", 300.0.
     */
    private fun config(vararg more: Any) = JavaOnlyMap.of(
        "identity", JavaOnlyMap.of("name", "Example dApp", "uri", "https://example.dapp"), *more,
    )

    @Test
    fun run() {
        val host = ReactHost()
        // host.call idles the main looper until the promise settles; the outcome is then printed
        // and returned.
        fun show(label: String, call: SeekerConnectModule.(com.facebook.react.bridge.Promise) -> Unit) =
            host.call(call).also { println("$label: $it") }

        show("connect before configure") { connect(it) }
        show("configure") { configure(config(), it) }
        show("walletAvailability") { walletAvailability(it) }
        // The resolved session map gives the first account's address, which signMessages and the
        // batched transact reuse.
        val session = show("connect") { connect(it) }.value as ReadableMap
        val address = session.getArray("accounts")!!.getMap(0)!!.getString("address")
        println("wallet's own address: ${StandInWallet.address}")
        show("restore") { restore(it) }
        show("signIn") { signIn(JavaOnlyMap.of("domain", "example.dapp", "statement", "Sign in to Example", "nonce", "n-1"), it) }
        show("signMessages") { signMessages(JavaOnlyArray.of(address), JavaOnlyArray.of(base64("hello")), it) }
        show("signTransactions") { signTransactions(JavaOnlyArray.of(base64("tx-1"), base64("tx-2")), it) }
        show("signAndSendTransactions") {
            signAndSendTransactions(JavaOnlyArray.of(base64("tx-3")), JavaOnlyMap.of("commitment", "confirmed"), it)
        }
        show("transact") {
            transact(
                JavaOnlyArray.of(
                    JavaOnlyMap.of("method", "signMessages", "addresses", JavaOnlyArray.of(address), "payloads", JavaOnlyArray.of(base64("m"))),
                    JavaOnlyMap.of("method", "signTransactions", "payloads", JavaOnlyArray.of(base64("t"))),
                ),
                it,
            )
        }
        show("transact with an unknown method") { transact(JavaOnlyArray.of(JavaOnlyMap.of("method", "burn")), it) }
        show("disconnect") { disconnect(it) }
        show("restore after disconnect") { restore(it) }

        // Each connect from here on expects a dialog, and host.dialog()!! throws if none is
        // showing.
        StandInWallet.behaviour = StandInWallet.Behaviour.REFUSE
        show("connect, wallet refuses") { connect(it) }
        println("dialog shows: ${host.texts(host.dialog()!!)}")
        host.tap(host.dialog()!!, "Close")

        StandInWallet.behaviour = StandInWallet.Behaviour.SILENT
        // Timeouts are passed as doubles, the form JS numbers take. 300 ms keeps the silent
        // wallet's failure well inside runUntil's 10 second limit.
        show("configure, short timeout") { configure(config("associationTimeoutMs", 300.0), it) }
        show("connect, wallet silent") { connect(it) }
        println("dialog shows: ${host.texts(host.dialog()!!)}")
        host.tap(host.dialog()!!, "Close")
        show("configure, long timeout") { configure(config("associationTimeoutMs", 60_000.0), it) }
        // With a 60 second timeout, connect stays pending. start returns at once, so the dialog
        // can be closed before the promise settles.
        val pending = host.start { connect(it) }
        host.runUntil { host.dialog()?.let(host::texts).orEmpty().isNotEmpty() }
        println("dialog shows: ${host.texts(host.dialog()!!)}; Close tapped")
        host.tap(host.dialog()!!, "Close")
        host.runUntil { pending() != null }
        println("connect, closed: ${pending()}")

        show("configure, no wallet app") { configure(config("firstConnectWalletBaseUri", "https://nowallet.example"), it) }
        show("walletAvailability") { walletAvailability(it) }
        show("connect") { connect(it) }
        show("configure without identity") { configure(JavaOnlyMap(), it) }
        // ANSWER is set again before the button run, so the wallet no longer refuses or stays
        // silent.
        StandInWallet.behaviour = StandInWallet.Behaviour.ANSWER

        val button: ComposeView = host.showButton(7, JavaOnlyMap.of("variant", "sign-in", "theme", "dark"))
        println("button shows: ${host.texts(button)}; tapped")
        host.tap(button, "Sign in")
        // These events are what the host's proxy dispatcher collected while the tap ran.
        println("events dispatched: ${host.events.map { "${it.eventName} to view ${it.viewTag}" }}")
    }
}
