/*
 * Renders a Material 3 button with the brand vector followed by the variant's label. Colours are
 * black on white in dark theme and white on black otherwise. Disabled colours are the same colours
 * at 40% alpha.
 */
package app.ui.components

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SeekerConnectButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.CONNECT,
    enabled: Boolean = true,
    isDark: Boolean = isSystemInDarkTheme()
) {
  val containerColor = (if (isDark) Color.White else Color.Black)
  val contentColor = (if (isDark) Color.Black else Color.White)
  val disabledContainerColor = containerColor.copy(alpha = 0.4f)
  val disabledContentColor = contentColor.copy(alpha = 0.4f)

  val buttonShape = RoundedCornerShape(16.dp)
  val buttonColors =
      ButtonDefaults.buttonColors(
          containerColor = containerColor,
          contentColor = contentColor,
          disabledContainerColor = disabledContainerColor,
          disabledContentColor = disabledContentColor
      )

  Button(
      onClick = onClick,
      modifier = modifier.widthIn(max = 368.dp).fillMaxWidth().height(56.dp),
      enabled = enabled,
      shape = buttonShape,
      colors = buttonColors) {
        BrandVector(
            paths = BrandPaths.paths(),
            viewBox = Rect(88.4f, 449f, 106.6f, 473f),
            color =
                if (enabled) {
                  contentColor
                } else {
                  disabledContentColor
                },
            modifier = Modifier.padding(end = 19.dp).size(18.2f.dp, 24.dp))

        Text(
            text = variant.label,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
      }
}
