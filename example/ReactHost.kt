@file:Suppress("INVISIBLE_REFERENCE", "EXPOSED_SUPER_INTERFACE") // React Native keeps EventDispatcherProvider internal; hosts implement it

package com.talletec.seekerconnect.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.talletec.seekerconnect.reactnative.SeekerConnectButtonManager
import com.talletec.seekerconnect.reactnative.SeekerConnectModule
import com.talletec.seekerconnect.reactnative.SeekerConnectPackage
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * React Native's part, played under Robolectric: the activity in front with its content view set,
 * a React context resumed with it, the package's module and view manager, promises settled on the
 * main looper, and the wallet app started as Android would when the module launches its intent.
 */
class ReactHost {
    /** The events the host's dispatcher received, as JS would get them. */
    val events = mutableListOf<Event<*>>()

    private val dispatcher = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(EventDispatcher::class.java)) { _, method, args ->
        if (method.name == "dispatchEvent") events += args[0] as Event<*>
        null
    } as EventDispatcher

    /** Bridgeless, as new React Native hosts are: views find the event dispatcher here. */
    inner class HostContext(activity: Activity) : BridgeReactContext(activity.application), EventDispatcherProvider {
        override fun isBridgeless() = true

        override fun getEventDispatcher() = dispatcher
    }

    val activity: ComponentActivity
    val context: HostContext
    val module: SeekerConnectModule
    val buttonManager: SeekerConnectButtonManager

    init {
        // The waiting spinner never stops: frames run only as the looper is idled for a while.
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity))
        context = HostContext(activity).apply { onHostResume(activity) }
        val reactPackage = SeekerConnectPackage()
        module = reactPackage.createNativeModules(context).single() as SeekerConnectModule
        buttonManager = reactPackage.createViewManagers(context).single() as SeekerConnectButtonManager
    }

    /** How a promise ended: "resolve" with its value, or "reject" with its code first. */
    class Settled(val method: String, val args: List<Any?>) {
        val value get() = args.firstOrNull()
        override fun toString() = if (method == "resolve") "resolved $value" else "rejected ${args.take(2)}"
    }

    /** Calls the module as JS would and returns at once: the promise's outcome so far. */
    fun start(invoke: SeekerConnectModule.(Promise) -> Unit): () -> Settled? {
        var settled: Settled? = null
        val promise = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
            settled = Settled(method.name, args?.toList().orEmpty())
            null
        } as Promise
        module.invoke(promise)
        return { settled }
    }

    /** Calls the module as JS would and runs the main looper until the promise settles. */
    fun call(invoke: SeekerConnectModule.(Promise) -> Unit): Settled {
        val settled = start(invoke)
        runUntil { settled() != null }
        return settled()!!
    }

    fun runUntil(timeout: Duration = Duration.ofSeconds(10), done: () -> Boolean) {
        val end = System.nanoTime() + timeout.toNanos()
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            startLaunchedActivity()
            if (done()) break
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(5)
        }
        // Lets the screen catch up with what the call changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Starts the activity that an intent the host launched resolves to, as Android would. */
    private fun startLaunchedActivity() {
        val intent = shadowOf(activity).nextStartedActivity ?: return
        val info = activity.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup()
    }

    /** The window of the dialog on screen, if one shows. */
    fun dialog(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    /** The Compose texts on screen under [root] (the activity's content, or a dialog's window). */
    fun texts(root: View): List<String> = semantics(root).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    /** A finger's tap on the Compose node under [root] that shows [label], or is [described] by it. */
    fun tap(root: View, label: String, described: Boolean = false) {
        val node = semantics(root).first { node ->
            if (described) node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label)
            else node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        runUntil { true }
    }

    private fun semantics(root: View): List<SemanticsNode> = when (root) {
        is ViewRootForTest -> root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        is ViewGroup -> (0 until root.childCount).flatMap { semantics(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Creates the native button as React Native would for a view with these props, on screen. */
    fun showButton(tag: Int, props: JavaOnlyMap): ComposeView {
        val themed = ThemedReactContext(context, activity, null, 1)
        val view = buttonManager.createView(tag, themed, ReactStylesDiffMap(props), null, null)
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
        runUntil { true }
        return view
    }
}
