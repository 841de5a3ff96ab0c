/*
 * Exposes a Compose-drawn connect button to React Native as a native view. Each view keeps a Props
 * holder in its tag, and the prop setters write into its Compose state, which recomposes the
 * button with the new variant, enabled flag or theme. A click dispatches a topPress event through
 * the view's event dispatcher. The exported constants map that event to the JavaScript onPress
 * handler.
 */
package com.talletec.seekerconnect.reactnative

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import app.ui.components.ButtonVariant
import app.ui.components.SeekerConnectButton

class SeekerConnectButtonManager : SimpleViewManager<ComposeView>() {

    companion object {
        const val NAME = "SeekerConnectButton"

        /**
         * Depends on createViewInstance having stored Props in the tag before any setter runs, and
         * any other tag fails the cast.
         */
        private fun getProps(view: ComposeView): Props = view.tag as Props

        private fun dispatchPress(view: ComposeView) {
            val reactContext = view.context as ReactContext
            // If no dispatcher is found for the view's id, the press is dropped without an error.
            val dispatcher: EventDispatcher? =
                UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
            dispatcher?.dispatchEvent(
                PressEvent(
                    surfaceId = UIManagerHelper.getSurfaceId(reactContext),
                    viewTag = view.id,
                ),
            )
        }
    }

    class PressEvent(surfaceId: Int, viewTag: Int) :
        Event<PressEvent>(surfaceId, viewTag) {

        override fun getEventName(): String = "topPress"

        /**
         * The payload is an empty map, so handlers learn only that a press happened.
         */
        override fun getEventData(): WritableMap? {
            return Arguments.createMap()
        }
    }

    /**
     * Each field is Compose snapshot state, so a write from a setter makes the composition that
     * read it run again.
     */
    class Props {
        var variant by mutableStateOf(ButtonVariant.CONNECT)
        var enabled by mutableStateOf(true)
        /**
         * null means the button follows the system dark-mode setting.
         */
        var darkTheme by mutableStateOf<Boolean?>(null)
    }

    override fun getName(): String = NAME

    /**
     * Links the native event name to the onPress prop that JavaScript registers, and it must match
     * getEventName in PressEvent.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> =
        mapOf(
            "topPress" to mapOf("registrationName" to "onPress"),
        )

    override fun createViewInstance(context: ThemedReactContext): ComposeView {
        val view = ComposeView(context)
        val props = Props()
        // The prop setters reach the Compose state through the view's tag.
        view.tag = props
        view.setContent {
            // Reading the props fields here subscribes the composition to them, and the click
            // handler looks up the dispatcher anew on each press.
            SeekerConnectButton(
                onClick = { dispatchPress(view) },
                variant = props.variant,
                enabled = props.enabled,
                isDark = props.darkTheme ?: isSystemInDarkTheme(),
            )
        }
        return view
    }

    @ReactProp(name = "variant")
    fun setVariant(view: ComposeView, value: String?) {
        val props = getProps(view)
        // Only sign-in selects SIGN_IN, and null or any other string falls back to CONNECT.
        props.variant =
            when (value) {
                "sign-in" -> ButtonVariant.SIGN_IN
                else -> ButtonVariant.CONNECT
            }
    }

    /**
     * defaultBoolean makes a removed enabled prop reset the button to enabled.
     */
    @ReactProp(name = "enabled", defaultBoolean = true)
    fun setEnabled(view: ComposeView, value: Boolean) {
        getProps(view).enabled = value
    }

    @ReactProp(name = "theme")
    fun setTheme(view: ComposeView, value: String?) {
        val props = getProps(view)
        // Only light and dark force a theme, and null or any other text goes back to the system
        // setting.
        props.darkTheme =
            when (value) {
                "light" -> false
                "dark" -> true
                else -> null
            }
    }
}
