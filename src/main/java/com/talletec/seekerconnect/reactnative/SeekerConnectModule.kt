/*
 * Exposes wallet operations to JavaScript as promise-returning React Native methods. configure
 * builds a WalletInteraction from the JS config through the newClient factory and keeps it. Every
 * other method goes through call, which rejects with NOT_CONFIGURED until a client exists, runs
 * the work in a main-thread coroutine, resolves with the result and turns exceptions into reject
 * codes. Methods that open the wallet or dialogs first pass through callWithHost, which needs a
 * foreground ComponentActivity and attaches one Compose dialog host to it. Results become bridge
 * maps and arrays through AuthorizationMapper, and invalidate cancels all running calls.
 */
package com.talletec.seekerconnect.reactnative

import android.view.View
import android.view.ViewGroup

import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray

import platform.SessionStore
import platform.WalletAdapter

import app.ui.components.ConnectStateHolder

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import seeker.model.SeekerException
import seeker.model.WalletSession
import seeker.model.WalletInteraction

/**
 * The thin native bridge. It configures a [WalletInteraction], awaits one
 * suspend method per call, and translates the results and the
 * [SeekerException] hierarchy into resolve/reject.
 */
class SeekerConnectModule internal constructor(
    reactContext: ReactApplicationContext,
    private val newClient: (ReadableMap) -> WalletInteraction,
    private val mapper: AuthorizationMapper,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Wires the default parts: a client factory built on createClient, and a mapper that makes
     * maps and arrays with Arguments. The primary constructor takes both as parameters instead.
     */
    constructor(reactContext: ReactApplicationContext) : this(
        reactContext,
        { config -> createClient(reactContext, config) },
        AuthorizationMapper(
            newMap = { Arguments.createMap() },
            newArray = { Arguments.createArray() },
        ),
    )

    companion object {
        const val NAME = "SeekerConnect"

        // These codes sit beside SeekerException codes, which reject with their own enum names.
        const val NOT_CONFIGURED = "NOT_CONFIGURED"
        const val INVALID_ARGUMENT = "INVALID_ARGUMENT"
        const val NO_ACTIVITY = "NO_ACTIVITY"
        const val UNEXPECTED_ERROR = "UNEXPECTED_ERROR"

        // This tag marks the dialog ComposeView, so attachDialogs adds at most one host per
        // content view.
        private const val DIALOGS_TAG = "SeekerConnectDialogs"

        // One dialog renderer shared by every client the module creates.
        val dialogs = ConnectStateHolder()

        // Each configure call creates a new WalletAdapter and SessionStore, but every client
        // shares the same dialogs presenter.
        private fun createClient(reactContext: ReactApplicationContext, config: ReadableMap): WalletInteraction =
            WalletInteraction(
                config = parseConfig(config),
                link = WalletAdapter(reactContext),
                authorizationCache = SessionStore(reactContext),
                presenter = dialogs,
            )
    }

    /**
     * This stays null until a configure call succeeds. A failing configure leaves the previous
     * client in place, because the assignment only happens when newClient returns.
     */
    private var client: WalletInteraction? = null

    // Shared by all bridge calls; cancelled in invalidate().
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun getName(): String = NAME

    @ReactMethod
    fun configure(config: ReadableMap, promise: Promise) {
        try {
            // This runs synchronously rather than through call, so it works before any client
            // exists. IllegalArgumentException maps to INVALID_ARGUMENT, and any other
            // RuntimeException maps to UNEXPECTED_ERROR.
            client = newClient(config)
        } catch (e: IllegalArgumentException) {
            promise.reject(INVALID_ARGUMENT, e.message, e)
            return
        } catch (e: RuntimeException) {
            promise.reject(UNEXPECTED_ERROR, e.message, e)
            return
        }
        promise.resolve(null)
    }

    @ReactMethod
    fun walletAvailability(promise: Promise) {
        // Resolves with the enum constant's name as a string.
        call(promise) { it.checkAvailability().name }
    }

    @ReactMethod
    fun connect(promise: Promise) {
        callWithHost(promise) { client, activity ->
            mapper.authorizationToMap(client.acquireSession(activity))
        }
    }

    @ReactMethod
    fun restore(promise: Promise) {
        // Resolves null when no session is cached. Otherwise it resolves the session mapped to a
        // bridge map.
        call(promise) { client ->
            client.getCachedSession()?.let(mapper::authorizationToMap)
        }
    }

    @ReactMethod
    fun disconnect(promise: Promise) {
        call(promise) { client ->
            client.beginDisconnect()
            // The promise resolves with null once beginDisconnect returns.
            null
        }
    }

    /**
     * Runs every request of the batch in order within one wallet session.
     * Each request is a map `{ method, ... }` with base64 payloads and yields
     * one result array; any failure rejects the whole call.
     */
    @ReactMethod
    fun transact(requests: ReadableArray, promise: Promise) {
        // The requests run in index order inside one runWithSession call. A null entry fails
        // requireNotNull with an IllegalArgumentException, which rejects with INVALID_ARGUMENT.
        // For example, [signMessages, signTransactions] resolves to an outer array holding two
        // inner arrays in that order.
        callWithHost(promise) { client, activity ->
            val results = client.runWithSession(activity) { session, _ ->
                (0 until requests.size()).map { index ->
                    execute(
                        session = session,
                        request = requireNotNull(requests.getMap(index)) {
                            "Request $index is not an object"
                        },
                    )
                }
            }
            // The factory is invoked to make the outer array, and each per-request array is pushed
            // in request order.
            mapper.getArrayFactory()().also { array -> results.forEach { array.pushArray(it) } }
        }
    }

    @ReactMethod
    fun signIn(payload: ReadableMap?, promise: Promise) {
        callWithHost(promise) { client, activity ->
            mapper.signInResultToMap(client.signIn(activity, parseSignInPayload(payload)))
        }
    }

    @ReactMethod
    fun signMessages(addresses: ReadableArray, payloads: ReadableArray, promise: Promise) {
        callWithHost(promise) { client, activity ->
            mapper.toBase64Array(
                client.signMessages(
                    activity = activity,
                    addresses = addresses.toStringList(),
                    payloads = payloads.decodeBase64Array(),
                ),
            )
        }
    }

    @ReactMethod
    fun signTransactions(payloads: ReadableArray, promise: Promise) {
        callWithHost(promise) { client, activity ->
            mapper.toBase64Array(client.signTransactions(activity, payloads.decodeBase64Array()))
        }
    }

    @ReactMethod
    fun signAndSendTransactions(
        payloads: ReadableArray,
        options: ReadableMap?,
        promise: Promise,
    ) {
        callWithHost(promise) { client, activity ->
            mapper.toBase64Array(
                client.signAndSendTransactions(
                    activity = activity,
                    payloads = payloads.decodeBase64Array(),
                    sendOptions = parseSendOptions(options),
                ),
            )
        }
    }

    /**
     * Chooses the session call by the request's "method" string. Options are read only when the
     * key is present; otherwise parseSendOptions receives null.
     */
    private suspend fun execute(session: WalletSession, request: ReadableMap): WritableArray =
        when (val method = request.getString("method")) {
            "signMessages" -> mapper.toBase64Array(
                session.signMessages(
                    addresses = request.getRequiredArray("addresses").toStringList(),
                    payloads = request.getRequiredArray("payloads").decodeBase64Array(),
                ),
            )
            "signTransactions" -> mapper.toBase64Array(
                session.signTransactions(
                    request.getRequiredArray("payloads").decodeBase64Array(),
                ),
            )
            "signAndSendTransactions" -> mapper.toBase64Array(
                session.signAndSendTransactions(
                    request.getRequiredArray("payloads").decodeBase64Array(),
                    parseSendOptions(request.takeIf { it.hasKey("options") }?.getMap("options")),
                ),
            )
            // An unknown method fails the whole batch.
            else -> throw IllegalArgumentException(
                "Unsupported transact request: $method",
            )
        }

    @Suppress("TooGenericExceptionCaught") // JS-boundary catch-all: no exception may escape the module
    private fun call(promise: Promise, action: suspend (WalletInteraction) -> Any?) {
        // The client is read once, before the launch. A configure call made while this call is
        // running does not change the client it uses.
        val client = this.client
        if (client == null) {
            promise.reject(NOT_CONFIGURED, "Call configure() first")
            return
        }
        // Work runs on Dispatchers.Main. The SupervisorJob keeps one failed child from cancelling
        // the other calls that share the scope.
        scope.launch {
            try {
                promise.resolve(action(client))
            } catch (e: SeekerException) {
                // SDK failures reject with their own code.
                promise.reject(e.code.name, e.message, e)
            } catch (e: IllegalArgumentException) {
                // This includes the requireNotNull and unsupported-method failures thrown from
                // transact.
                promise.reject(INVALID_ARGUMENT, e.message, e)
            } catch (e: CancellationException) {
                // Never reject from a coroutine that is being cancelled.
                throw e
            } catch (e: Throwable) {
                // Any remaining Throwable, including Errors, rejects here so that nothing escapes
                // to the bridge.
                promise.reject(UNEXPECTED_ERROR, e.message, e)
            }
        }
    }

    /**
     * Runs [action] with the foreground activity, rejecting with NO_ACTIVITY
     * when there is none or it is not a ComponentActivity. The dialog host
     * is attached to the activity first.
     */
    private fun callWithHost(
        promise: Promise,
        action: suspend (WalletInteraction, ComponentActivity) -> Any?,
    ) {
        // The safe cast turns a missing activity, or one that is not a ComponentActivity, into
        // null.
        val activity = reactApplicationContext.currentActivity as? ComponentActivity
        if (activity == null) {
            promise.reject(NO_ACTIVITY, "No foreground activity to launch the wallet from")
            return
        }
        // Idempotent per activity.
        activity.runOnUiThread { attachDialogs(activity) }
        // Delegates to call, so the NOT_CONFIGURED check only happens after the activity check has
        // passed.
        call(promise) { client -> action(client, activity) }
    }

    /**
     * Adds the Compose host for the wallet dialogs once per activity,
     * identified by a fixed view tag.
     */
    private fun attachDialogs(activity: ComponentActivity) {
        // Without a content view, no host is added and the call still proceeds.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The tag lookup keeps repeated calls from stacking extra hosts on the same activity.
        if (content.findViewWithTag<View>(DIALOGS_TAG) != null) return
        content.addView(
            ComposeView(activity).apply {
                tag = DIALOGS_TAG
                // The host renders DialogContent.content(), which presents the shared dialogs
                // state.
                setContent(DialogContent.content())
            },
        )
    }

    // Cancels pending calls when the module is torn down.
    override fun invalidate() {
        // Cancelling stops in-flight coroutines. Because call rethrows CancellationException,
        // their promises are neither resolved nor rejected.
        scope.cancel()
        super.invalidate()
    }
}
