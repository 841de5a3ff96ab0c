/*
 * Draws SVG path strings on a Canvas and maps the given viewBox onto the composable's size. The
 * paths are filled by default, or stroked when a width is given.
 */
package app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser

@Composable
fun BrandVector(
    paths: List<String>,
    viewBox: Rect,
    color: Color,
    modifier: Modifier = Modifier,
    strokeWidth: Float? = null,
) {
  // Parsing is cached and runs again only when paths changes.
  val parsedPaths = remember(paths) { paths.map { PathParser().parsePathString(it).toPath() } }

  val drawStyle =
      when (strokeWidth) {
        null -> Fill
        else -> Stroke(width = strokeWidth)
      }

  Canvas(modifier) {
    val boxWidth = viewBox.right - viewBox.left
    val boxHeight = viewBox.bottom - viewBox.top

    // Width and height scale independently, so a viewBox with a different aspect ratio from the
    // canvas stretches; e.g. an 18.2 by 24 box drawn on a 36.4 by 48 px canvas scales by 2 on both
    // axes.
    val scale = size.width / boxWidth
    val vScale = size.height / boxHeight

    scale(scale, vScale, Offset.Zero) {
      // The translate sits inside the scale, so each path first moves the viewBox's top-left
      // corner to the origin and is then scaled.
      translate(-viewBox.left, -viewBox.top) {
        parsedPaths.forEach { drawPath(it, color, style = drawStyle) }
      }
    }
  }
}
