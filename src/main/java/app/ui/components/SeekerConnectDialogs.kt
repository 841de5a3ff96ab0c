/*
 * Shows a modal card while a wallet connection waits for approval or after it fails.
 * SeekerConnectDialogs reads the holder's current state and picks one of two cards. A waiting
 * state gets a card with a spinning arc, and an error state gets a card whose text and icon come
 * from errorContentFor. Both cards go through CardWithMessage, which wraps the card in a Dialog.
 * The dismiss request, the Close button and the corner cross all call the same onClose, which here
 * is state::dismiss. Every icon is drawn by passing path strings and a Rect in the paths' own
 * coordinates to BrandVector.
 */
package app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import seeker.model.SeekerException

/**
 * Dialogs rendered by [SeekerConnectDialogs]: one while the connection waits for the Seeker Wallet,
 * and one per [SeekerException.ErrorCode] when the connection fails.
 */

// ---------------------------------------------------------------------
//  Card primitives
// ---------------------------------------------------------------------

private val CardShape = RoundedCornerShape(24.dp)

/**
 * Shared card layout, with the icon slot left to the caller. The card stays on screen as long as
 * the caller keeps composing it, because closing only calls onClose and never hides anything
 * itself.
 */
@Composable
private fun CardWithMessage(
    title: String,
    message: String,
    dark: Boolean,
    onClose: () -> Unit,
    iconContent: @Composable (Color) -> Unit,
) {
    // The title, icon, button border, button text and corner cross all follow this theme color,
    // while the message text keeps a fixed grey in both themes.
    val contentColor = if (dark) Color.White else Color.Black
    // The Dialog's dismiss request (back press or outside tap) goes to the same onClose as the two
    // visible close controls, so there is a single exit path.
    Dialog(onDismissRequest = onClose) {
        // Background and border share CardShape so the 1 dp outline follows the rounded corners,
        // and width is capped at 352 dp while narrower windows shrink it.
        Box(
            modifier = Modifier
                .widthIn(max = 352.dp)
                .background(if (dark) Color(0xFF0E0E0E) else Color(0xFFF5F6F6), CardShape)
                .border(
                    width = 1.dp,
                    color = if (dark) Color(0xFF2D2D2D) else Color(0xFFABACAC),
                    shape = CardShape,
                )
                .semantics { contentDescription = title },
        ) {
            // Scrolling keeps the button reachable on short screens, since the fixed heights alone
            // add up to about 392 dp (69+124+40+12+40+42+41+10+14) before the two texts.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 124 dp slot matches Spinner's 124 dp box exactly, and it centers the
                // 64 dp error icon with 30 dp above and below, so the text below sits at the same
                // height in both cards.
                Box(
                    modifier = Modifier
                        .padding(top = 69.dp)
                        .height(124.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon receives the theme color rather than choosing its own, which keeps
                    // it consistent with the title.
                    iconContent(contentColor)
                }
                // The title uses 24 dp side insets, while the message below uses 32 dp, so the
                // message wraps narrower than the title.
                Text(
                    text = title,
                    modifier = Modifier.padding(start = 24.dp, top = 40.dp, end = 24.dp),
                    color = contentColor,
                    style = TextStyle(
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 26.sp,
                    ),
                )
                // The message color does not depend on dark, so it is the same grey on both
                // backgrounds.
                Text(
                    text = message,
                    modifier = Modifier.padding(start = 32.dp, top = 12.dp, end = 32.dp),
                    color = Color(0xFF6C6C6C),
                    style = TextStyle(
                        fontSize = 14.sp,
                        fontFamily = FontFamily.SansSerif,
                        textAlign = TextAlign.Center,
                        lineHeight = 21.sp,
                    ),
                )
                // The Close button calls the same onClose as the Dialog dismiss, and its minimum
                // size of 160 by 42 dp can grow with a larger font.
                OutlinedButton(
                    onClick = onClose,
                    modifier = Modifier
                        .padding(top = 40.dp)
                        .sizeIn(minWidth = 160.dp, minHeight = 42.dp),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, contentColor),
                ) {
                    Text(
                        text = "Close",
                        color = contentColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // This spacer separates the button from the footer logo, which is the last item in
                // the scroll.
                Spacer(Modifier.height(41.dp))
                // The Rect spans 120 by 10 path units (260-140, 681-671) and is drawn at 120 by 10
                // dp, so the logo keeps its aspect ratio at one dp per unit.
                BrandVector(
                    TalleTecLogoPaths,
                    Rect(140.0f, 671.0f, 260.0f, 681.0f),
                    Color(0xFFB4B4B4),
                    Modifier
                        .width(120.dp)
                        .height(10.dp)
                        .semantics { contentDescription = "Solana Mobile" },
                )
            }
            // Close cross in the top end corner
            BrandVector(
                listOf("M339.467 285.167L337.833 283.533L344.367 277L337.833 270.467L339.467 268.833L346 275.367L352.533 268.833L354.167 270.467L347.633 277L354.167 283.533L352.533 285.167L346 278.633L339.467 285.167Z"),
                Rect(337.833f, 268.833f, 354.167f, 285.167f),
                contentColor,
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 15.dp, end = 15.dp)
                    .size(28.dp)
                    .clickable(onClickLabel = "Close", role = Role.Button, onClick = onClose)
                    .padding(5.5.dp)
                    .semantics { contentDescription = "Close" },
            )
        }
    }
}

// ---------------------------------------------------------------------
//  Dispatcher composable
// ---------------------------------------------------------------------

@Composable
public fun SeekerConnectDialogs(
    state: ConnectStateHolder,
    dark: Boolean = isSystemInDarkTheme(),
) {
    // A null status composes nothing, so no Dialog exists. The error branch relies on the smart
    // cast of s to read s.code.
    when (val s = state.state) {
        is ConnectStateHolder.State.CancelState -> CardWithMessage(
            title = "Continue in your Seeker Wallet",
            message = "Accept the connection request in your wallet",
            dark = dark,
            onClose = state::dismiss,
            iconContent = { color -> Spinner(color) },
        )
        is ConnectStateHolder.State.ErrorState -> {
            // The lookup is a plain mapping with no remembered state, so it is simply repeated on
            // each recomposition. Its declined flag picks between the two icon path sets.
            val content = errorContentFor(s.code)
            // The icon's Rect is 64 by 64 path units drawn at 64 dp, one unit per dp, and it is
            // centered in the card's 124 dp icon slot.
            CardWithMessage(
                title = content.title,
                message = content.body,
                dark = dark,
                onClose = state::dismiss,
                iconContent = { color ->
                    BrandVector(
                        if (content.declined) DeclinedIconPaths else ErrorIconPaths,
                        Rect(168.0f, 347.0f, 232.0f, 411.0f),
                        color,
                        Modifier.size(64.dp),
                        5.33333f,
                    )
                },
            )
        }
        null -> {}
    }
}

// Seeker logo with an arc rotating around it.
@Composable
private fun Spinner(color: Color) {
    // The angle runs linearly from 0 to 360 over 1400 ms, about 257 degrees per second. Restart
    // has no visible jump because 360 and 0 are the same angle. The value is read inside the
    // graphicsLayer block, so each frame updates only the layer and does not recompose.
    val rotation by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0.0f,
        targetValue = 360.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "arc",
    )
    // Both vectors share this 124 by 124 viewport inside a 124 dp box, one unit per dp. Its center
    // is ((138+262)/2, (317+441)/2) = (200, 379), which is also the arc's center.
    val viewport = Rect(138.0f, 317.0f, 262.0f, 441.0f)
    // The two vectors are stacked in the same box, so the arc surrounds the logo.
    Box(Modifier.size(124.dp)) {
        // The logo has no rotation applied, so it stays still while the arc turns around it.
        BrandVector(
            listOf("M184.119 390.802C184.603 394.026 186.08 396.661 188.575 398.71C191.324 400.978 194.886 402.114 199.253 402.114C203.08 402.114 206.175 401.311 208.534 399.699C208.882 399.46 209.416 399.067 209.499 398.984H209.505V409.051C206.396 410.205 202.947 410.781 199.149 410.781C194.18 410.781 189.822 409.898 186.048 408.144C182.28 406.39 179.344 403.895 177.26 400.677C175.343 397.733 174.26 394.411 174 390.714L184.119 390.802ZM187.187 359.694C186.147 361.05 185.63 362.623 185.63 364.711C185.63 366.799 186.277 368.414 187.559 369.542C188.84 370.679 190.564 371.57 192.711 372.223C194.866 372.884 197.917 373.564 201.858 374.278H201.947C206.013 374.993 209.512 375.92 212.438 377.057C215.365 378.196 217.777 379.951 219.661 382.34L219.644 382.331C221.527 384.72 222.473 387.85 222.473 391.729C222.473 393.988 222.089 396.109 221.318 398.087H210.318C211.488 396.67 212.079 394.907 212.079 392.816C212.079 390.726 211.414 389.061 210.106 387.809C208.789 386.557 207.056 385.629 204.9 385.029C202.745 384.43 199.606 383.751 195.486 382.975L195.035 382.886C191.146 382.233 187.768 381.306 184.895 380.107L184.892 380.104C182.019 378.915 179.703 377.125 177.943 374.736C176.175 372.356 175.301 369.253 175.301 365.435C175.301 363.394 175.61 361.481 176.222 359.694H187.187ZM197.642 347C201.947 347 206.134 347.82 209.659 349.462C213.188 351.101 215.972 353.396 218.004 356.349C219.823 358.988 220.875 361.95 221.161 365.236H210.977C210.389 362.561 209.019 360.37 206.878 358.675C204.43 356.735 201.347 355.767 197.642 355.767C193.936 355.767 191 356.541 188.854 358.094C188.548 358.311 188.265 358.546 188.003 358.793V348.55C190.917 347.516 194.131 347 197.642 347ZM188.003 358.796H188C188.001 358.795 188.002 358.794 188.003 358.793V358.796Z"),
            viewport,
            color,
            Modifier.fillMaxSize(),
        )
        // The arc runs clockwise along a circle of radius 60 around (200, 379), from the top (200,
        // 319) to the left (140, 379), leaving one quarter open. The layer rotates about its
        // center, which is the viewport center, so the arc spins in place around the logo.
        BrandVector(
            listOf("M200 319C211.867 319 223.467 322.519 233.334 329.112C243.201 335.705 250.892 345.075 255.433 356.039C259.974 367.003 261.162 379.067 258.847 390.705C256.532 402.344 250.818 413.035 242.426 421.426C234.035 429.818 223.344 435.532 211.705 437.847C200.067 440.162 188.003 438.974 177.039 434.433C166.075 429.892 156.705 422.201 150.112 412.334C143.519 402.467 140 390.867 140 379"),
            viewport,
            color,
            Modifier
                .fillMaxSize()
                .graphicsLayer { rotationZ = rotation },
            3.99911f,
        )
    }
}

// Title, message and icon choice shown for each connection error.
fun errorContentFor(code: SeekerException.ErrorCode): TitledMessage = when (code) {
    // This when is an expression with no else branch, so the compiler requires every ErrorCode to
    // be mapped. These two codes share the same not-found text.
    SeekerException.ErrorCode.ASSOCIATION_FAILED,
    SeekerException.ErrorCode.NO_WALLET_FOUND -> TitledMessage(
        "We can\u2019t find your Seeker",
        "Make sure your Seeker Wallet is setup and try again.",
        false,
    )
    // A true flag here draws DeclinedIconPaths instead of the error icon.
    SeekerException.ErrorCode.AUTHORIZATION_DECLINED -> TitledMessage(
        "Connection declined",
        "You declined the connection in your Seeker Wallet.",
        true,
    )
    // This case also uses the declined icon, but it words the message as a refused request rather
    // than a refused connection.
    SeekerException.ErrorCode.REQUEST_DECLINED -> TitledMessage(
        "Request declined",
        "You declined the request in your Seeker Wallet.",
        true,
    )
    // An interrupted session counts as an error rather than a refusal, so it uses the error icon.
    SeekerException.ErrorCode.SESSION_CLOSED -> TitledMessage(
        "Connection lost",
        "The connection to your Seeker Wallet was interrupted.",
        false,
    )
    // A cancellation is not given its own text, so it shows the same generic message and error
    // icon as a wallet error.
    SeekerException.ErrorCode.CANCELLED,
    SeekerException.ErrorCode.WALLET_ERROR -> TitledMessage(
        "Something went wrong",
        "Your Seeker Wallet ran into an unexpected error.",
        false,
    )
}
