/*
 * Renders the library's Compose UI inside ReactHost's activity under Robolectric's native
 * graphics, then checks it through semantics texts, semantic taps and drawn pixels. show adds each
 * ComposeView next to the activity's content and runs the looper so composition and layout happen.
 * pixel draws a laid-out view into a bitmap. ConnectStateHolder and errorContentFor are also
 * checked directly, with no drawing.
 */
package app.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup.LayoutParams
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.talletec.seekerconnect.example.ReactHost
import com.talletec.seekerconnect.reactnative.SeekerConnectButtonManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import seeker.model.SeekerException
import seeker.model.SeekerException.ErrorCode

/** Jobs 13-16: the native button, the Compose button, the dialogs and the brand vector, on screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComponentsTest {
    /**
     * A fresh host for each test, so its events list starts empty.
     */
    private val host = ReactHost()

    /**
     * runUntil { true } passes the check on its first turn, so it runs the looper 10 ms and then
     * 100 ms more, which is enough for composition, layout and a frame.
     */
    private fun show(content: @Composable () -> Unit): ComposeView =
        ComposeView(host.activity).apply {
            setContent(content)
            // Wrap-content sizing makes the view's size its content's size, which the pixel and
            // width checks depend on.
            host.activity.addContentView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            host.runUntil { true }
        }

    /**
     * The view must already be laid out: Bitmap.createBitmap throws when the width or height is 0.
     */
    private fun pixel(view: View, x: Int, y: Int): Int =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { view.draw(Canvas(it)) }
            .getPixel(x, y)

    @Test
    fun nativeButtonFollowsItsPropsAndDispatchesPress() {
        // Props arrive as JS sends them; the "sign-in" variant shows the label "Sign in".
        val button = host.showButton(5, JavaOnlyMap.of("variant", "sign-in", "theme", "dark"))
        assertEquals(listOf("Sign in"), host.texts(button))
        // The manager keeps the parsed props in the view's tag.
        assertEquals(true, (button.tag as SeekerConnectButtonManager.Props).darkTheme)
        host.tap(button, "Sign in")
        // The tap dispatches exactly one event, "topPress", carrying the React tag 5.
        assertEquals(listOf("topPress" to 5), host.events.map { it.eventName to it.viewTag })

        // A null theme resets darkTheme to null rather than keeping dark.
        host.buttonManager.updateProperties(button, ReactStylesDiffMap(JavaOnlyMap.of("variant", "connect", "enabled", false, "theme", null)))
        // The looper must run before the new props are recomposed.
        host.runUntil { true }
        assertEquals(listOf("Connect"), host.texts(button))
        val props = button.tag as SeekerConnectButtonManager.Props
        assertEquals(false, props.enabled)
        assertNull(props.darkTheme)
    }

    @Test
    fun buttonShowsItsVariantInTheThemesColoursAndDimsWhenDisabled() {
        var clicks = 0
        val dark = show { SeekerConnectButton(onClick = { clicks++ }, variant = ButtonVariant.SIGN_IN, isDark = true) }
        val light = show { SeekerConnectButton(onClick = {}, isDark = false) }
        val disabled = show { SeekerConnectButton(onClick = {}, enabled = false, isDark = false) }
        assertEquals(listOf("Sign in"), host.texts(dark))
        assertEquals(listOf("Connect"), host.texts(light))
        host.tap(dark, "Sign in")
        assertEquals(1, clicks)
        // At x 10 and half the height, inside the button's fill, the dark theme draws white and
        // the light theme draws black.
        assertEquals(Color.White.toArgb(), pixel(dark, 10, dark.height / 2))
        assertEquals(Color.Black.toArgb(), pixel(light, 10, light.height / 2))
        // Disabled dims the black by alpha 0.4 instead of using another colour.
        assertEquals(Color.Black.copy(alpha = 0.4f).toArgb(), pixel(disabled, 10, disabled.height / 2))
    }

    @Test
    fun dialogsShowTheWaitingCardAndEachErrorAndCloseCancels() {
        val holder = ConnectStateHolder()
        show { SeekerConnectDialogs(holder, dark = false) }
        var cancelled = 0
        // Tracking shows the waiting card. The returned end function is not needed here.
        holder.track { cancelled++ }
        host.runUntil { true }
        assertEquals("Continue in your Seeker Wallet", host.texts(host.dialog()!!).first())
        // Tapping Close runs the cancel callback once and clears the state and the dialog.
        host.tap(host.dialog()!!, "Close")
        assertEquals(1, cancelled)
        assertNull(holder.state)
        assertNull(host.dialog())

        holder.onError(SeekerException(ErrorCode.REQUEST_DECLINED, "no"))
        host.runUntil { true }
        // The error dialog lists its title, then its body, then the Close label.
        assertEquals(listOf("Request declined", "You declined the request in your Seeker Wallet.", "Close"), host.texts(host.dialog()!!))
        // The close control is also reachable through its content description.
        host.tap(host.dialog()!!, "Close", described = true)
        assertNull(host.dialog())
    }

    @Test
    fun errorContentTellsDeclinedFromOtherErrors() {
        // Walks every code in enum order: exactly these two count as declined.
        val declined = ErrorCode.entries.filter { errorContentFor(it).declined }
        assertEquals(listOf(ErrorCode.AUTHORIZATION_DECLINED, ErrorCode.REQUEST_DECLINED), declined)
        // Some codes share a title or a body rather than each having its own.
        assertEquals(errorContentFor(ErrorCode.NO_WALLET_FOUND).title, errorContentFor(ErrorCode.ASSOCIATION_FAILED).title)
        assertEquals("Connection lost", errorContentFor(ErrorCode.SESSION_CLOSED).title)
        assertEquals(errorContentFor(ErrorCode.CANCELLED).body, errorContentFor(ErrorCode.WALLET_ERROR).body)
    }

    @Test
    fun stateHolderEndsOnlyItsOwnTrackAndErrorsDoNotCancel() {
        val holder = ConnectStateHolder()
        var cancelled = 0
        val endFirst = holder.track { cancelled++ }
        holder.track { cancelled++ }
        val second = holder.state
        // Ending the first track after a second began leaves the second's state in place.
        endFirst()
        assertSame(second, holder.state)
        // An error replaces the waiting state, and dismiss clears it. Neither one, nor the stale
        // end function, runs a cancel callback.
        holder.onError(SeekerException(ErrorCode.WALLET_ERROR, "x"))
        assertTrue(holder.state is ConnectStateHolder.State.ErrorState)
        holder.dismiss()
        assertEquals(0, cancelled)
        assertNull(holder.state)
    }

    @Test
    fun brandVectorScalesItsViewBoxToTheGivenSize() {
        // The square fills the top-left quarter of a 20 x 20 viewBox drawn 40 x 40.
        val view = show { BrandVector(listOf("M0 0H10V10H0Z"), Rect(0f, 0f, 20f, 20f), Color.Red, Modifier.size(40.dp)) }
        // 40 dp came out as 40 px, which is what lets the pixel positions below be read straight
        // from the viewBox scale of 2.
        assertEquals(40, view.width)
        // Pixels 0 to 19 lie inside the square (viewBox 0 to 10, doubled). Pixel 21 is outside,
        // and so is the point (5, 30) below the square; both stay transparent (0).
        assertEquals(Color.Red.toArgb(), pixel(view, 19, 19))
        assertEquals(0, pixel(view, 21, 21))
        assertEquals(0, pixel(view, 5, 30))
    }
}
