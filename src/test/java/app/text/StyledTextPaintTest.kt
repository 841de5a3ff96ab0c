/*
 * Drives StyledTextPaint and DrawStyleSpan under Robolectric's native graphics, so their setters
 * reach a real android.graphics.Paint, and reads back the paint's own fields. The tests cover
 * colour, brushes with shader caching, shadow, decoration, draw style and blend mode.
 */
package app.text

import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PathDashPathEffect
import android.graphics.Path
import android.graphics.Shader
import android.text.TextPaint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextDecoration
import app.text.span.DrawStyleSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 17 and 18: the styled text paint and the draw-style span change the platform paint. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StyledTextPaintTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh paint.
     */
    private val paint = StyledTextPaint(0, 2f)

    @Test
    fun colorIsSetOnceAndSolidBrushesCarryTheirAlpha() {
        // setColorValue takes Compose's packed colour value as a Long.
        paint.setColorValue(Color.Red.value.toLong())
        assertEquals(Color.Red.toArgb(), paint.color)
        paint.color = Color.Blue.toArgb()
        // After blue was set directly on the paint, setColorValue with Red again leaves the paint
        // blue.
        paint.setColorValue(Color.Red.value.toLong())
        assertEquals(Color.Blue.toArgb(), paint.color)
        // An unspecified colour leaves the paint's colour untouched.
        paint.setColorValue(Color.Unspecified.value.toLong())
        assertEquals(Color.Blue.toArgb(), paint.color)

        // A solid brush's alpha is multiplied into the colour it sets.
        paint.setBrush(SolidColor(Color.Red), Size(4f, 4f), 0.5f)
        assertEquals(Color.Red.copy(alpha = 0.5f).toArgb(), paint.color)
    }

    @Test
    fun shaderBrushIsBuiltOncePerSizeAndCleared() {
        // Counts createShader calls to show when the shader is rebuilt.
        var built = 0
        val brush = object : ShaderBrush() {
            override fun createShader(size: Size): Shader {
                built++
                return LinearGradient(0f, 0f, size.width, 0f, 0, -1, Shader.TileMode.CLAMP)
            }
        }
        paint.setBrush(brush, Size(10f, 10f), 0.5f)
        val shader = paint.shader
        assertNotNull(shader)
        // Alpha 0.5 gives 0.5 × 255 = 127.5, which rounds to 128.
        assertEquals(128, paint.alpha)
        // Same brush and same size: only the alpha changes, and the shader is not built again.
        paint.setBrush(brush, Size(10f, 10f), 1f)
        assertEquals(1, built)
        // An unspecified size keeps the shader already on the paint and builds none.
        paint.setBrush(brush, Size.Unspecified, 1f)
        assertEquals(shader, paint.shader)
        // A new width builds the shader a second time.
        paint.setBrush(brush, Size(20f, 10f), 1f)
        assertEquals(2, built)
        // A null brush removes the shader.
        paint.setBrush(null, Size(20f, 10f), 1f)
        assertNull(paint.shader)
    }

    @Test
    fun shadowDecorationDrawStyleAndBlendModeReachThePaint() {
        paint.setShadow(Shadow(Color.Black, Offset(1f, 2f), 3f))
        assertEquals(3f, paint.shadowLayerRadius)
        assertEquals(2f, paint.shadowLayerDy)
        assertEquals(Color.Black.toArgb(), paint.shadowLayerColor)
        // A blur of 0 becomes Float.MIN_VALUE, because Android removes the shadow layer when the
        // radius is 0; the smallest positive radius keeps a sharp shadow.
        paint.setShadow(Shadow(Color.Black, Offset(1f, 2f), 0f))
        assertEquals(Float.MIN_VALUE, paint.shadowLayerRadius)
        // Shadow.None removes the layer.
        paint.setShadow(Shadow.None)
        assertFalse(paint.hasShadowLayer())

        paint.setTextDecoration(TextDecoration.Underline + TextDecoration.LineThrough)
        assertTrue(paint.isUnderlineText && paint.isStrikeThruText)
        // Each call sets both flags, so LineThrough alone clears the underline set before.
        paint.setTextDecoration(TextDecoration.LineThrough)
        assertFalse(paint.isUnderlineText)

        paint.setDrawStyle(Stroke(width = 4f, miter = 2f, cap = StrokeCap.Round, join = StrokeJoin.Bevel))
        assertEquals(Paint.Style.STROKE, paint.style)
        assertEquals(4f, paint.strokeWidth)
        assertEquals(Paint.Cap.ROUND, paint.strokeCap)
        assertEquals(Paint.Join.BEVEL, paint.strokeJoin)
        // Fill switches the paint back from stroking.
        paint.setDrawStyle(Fill)
        assertEquals(Paint.Style.FILL, paint.style)

        // The Compose blend mode maps to the platform enum, and getBlendModeValue gives back the
        // Compose value.
        paint.setBlendMode(BlendMode.Multiply)
        assertEquals(android.graphics.BlendMode.MULTIPLY, paint.blendMode)
        assertEquals(BlendMode.Multiply, paint.getBlendModeValue())
    }

    @Test
    fun drawStyleSpanStrokesOrFillsTheTextPaint() {
        // A path effect is set first so the test can see the stroke style clear it.
        val textPaint = TextPaint().apply { pathEffect = PathDashPathEffect(Path(), 1f, 0f, PathDashPathEffect.Style.MORPH) }
        DrawStyleSpan(Stroke(width = 3f, miter = 5f, cap = StrokeCap.Square, join = StrokeJoin.Round)).updateDrawState(textPaint)
        assertEquals(Paint.Style.STROKE, textPaint.style)
        assertEquals(3f, textPaint.strokeWidth)
        assertEquals(5f, textPaint.strokeMiter)
        assertEquals(Paint.Cap.SQUARE, textPaint.strokeCap)
        assertEquals(Paint.Join.ROUND, textPaint.strokeJoin)
        assertNull(textPaint.pathEffect)
        // A Fill span returns the text paint to fill style.
        DrawStyleSpan(Fill).updateDrawState(textPaint)
        assertEquals(Paint.Style.FILL, textPaint.style)
    }
}
