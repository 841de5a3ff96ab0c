/*
 * Extends TextPaint with setters that take Compose styling values (brush, colour, shadow,
 * decoration, draw style and blend mode) and write them onto the Android paint. Each setter caches
 * the last value it applied and returns early on null or on the same value, which avoids redundant
 * paint writes. Compose-side properties go through a lazily made Compose Paint view of this
 * object. A solid colour and a shader brush displace each other: setting a colour clears the
 * shader state, and setting a shader brush clears the cached colour.
 */
package app.text

import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asComposePaint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextDecoration

class StyledTextPaint(flags: Int, density: Float) : TextPaint(flags) {

    init {
        this.density = density
    }

    private var paintDelegate: androidx.compose.ui.graphics.Paint? = null

    /**
     * Made on first use and then reused, so every later write goes through the same Compose
     * wrapper around this paint.
     */
    private fun getPaintDelegate(): androidx.compose.ui.graphics.Paint {
        return paintDelegate
            ?: this.asComposePaint().also { paintDelegate = it }
    }

    private var color: Color? = null
    private var brush: Brush? = null
    /**
     * Holds a derived state, so the shader is recreated only when state read inside the brush's
     * shader creation changes.
     */
    private var shaderState: State<Shader?>? = null
    private var shaderSize: Size? = null
    private var drawStyle: DrawStyle? = null

    private var textDecoration: TextDecoration = TextDecoration.None

    private var blendMode: BlendMode = DrawScope.DefaultBlendMode
    private var shadow: Shadow = Shadow.None

    private fun resetShader() {
        shaderState = null
        brush = null
        shaderSize = null
        shader = null
    }

    fun setBlendMode(value: BlendMode) {
        if (value == blendMode) return
        getPaintDelegate().blendMode = value
        blendMode = value
    }

    fun getBlendModeValue(): BlendMode = blendMode

    /**
     * Null clears any shader. A SolidColor becomes a colour with the alpha folded in. A
     * ShaderBrush builds or reuses a shader sized to size.
     */
    fun setBrush(newBrush: Brush?, size: Size, alpha: Float) {
        if (newBrush == null) {
            resetShader()
            return
        }
        when (newBrush) {
            is SolidColor -> {
                // Example: an opaque colour with alpha 0.5 becomes the same colour at half alpha
                // before it is applied.
                val colorValue = modulateAlpha(newBrush.value, alpha).value.toLong()
                setColorValue(colorValue)
            }

            is ShaderBrush -> {
                val isShaderAlreadySet = brush == newBrush
                val currentSize = shaderSize
                // The shader is rebuilt when the brush or size differs from the cached pair. With
                // an unspecified size, the existing state is left as it is.
                if (!isShaderAlreadySet || currentSize == null || currentSize != size) {
                    // No shader is cached for the unspecified size.
                    if (size != Size.Unspecified) {
                        brush = newBrush
                        shaderSize = size
                        shaderState = derivedStateOf(
                            {
                                createShader(newBrush, size)
                            }
                        )
                    }
                }
                // Clearing the cached colour lets a later setColorValue with the same colour go
                // through instead of returning early.
                getPaintDelegate().shader = shaderState?.value
                color = null
                PaintUtils.applyAlpha(this, alpha)
            }

            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
    }

    fun setShadow(newShadow: Shadow?) {
        // Null and an unchanged shadow are ignored. Shadow.None removes the layer rather than
        // drawing one.
        if (newShadow != null && this.shadow != newShadow) {
            this.shadow = newShadow
            if (newShadow == Shadow.None) {
                clearShadowLayer()
            } else {
                val shadowRadius = correctBlurRadius(shadow.blurRadius)
                val offsetX = shadow.offset.x
                val offsetY = shadow.offset.y
                val shadowColor = shadow.color.toArgb()
                setShadowLayer(shadowRadius, offsetX, offsetY, shadowColor)
            }
        }
    }

    fun setTextDecoration(textDecoration: TextDecoration?) {
        if (textDecoration == null || this.textDecoration == textDecoration) return

        this.textDecoration = textDecoration
        val isUnderlineText = textDecoration.contains(TextDecoration.Underline)
        val isStrikeThruText = textDecoration.contains(TextDecoration.LineThrough)
        // Both flags are written each time, so moving to a decoration without an underline also
        // turns the underline off.
        setUnderlineText(isUnderlineText)
        setStrikeThruText(isStrikeThruText)
    }

    fun setDrawStyle(newDrawStyle: DrawStyle?) {
        if (newDrawStyle == null || drawStyle == newDrawStyle) return

        drawStyle = newDrawStyle

        // Fill needs no more setup. Any style other than fill must be Stroke, or the call throws.
        if (newDrawStyle == Fill) {
            setStyle(Paint.Style.FILL)
            return
        }
        if (newDrawStyle !is Stroke) {
            throw NoWhenBranchMatchedException()
        }
        // Stroke settings go through the Compose delegate, which writes them onto this paint, and
        // the path effect is reset to null.
        getPaintDelegate().style = PaintingStyle.Stroke
        getPaintDelegate().strokeWidth = newDrawStyle.width
        getPaintDelegate().strokeMiterLimit = newDrawStyle.miter
        getPaintDelegate().strokeJoin = newDrawStyle.join
        getPaintDelegate().strokeCap = newDrawStyle.cap
        getPaintDelegate().pathEffect = null
    }

    fun setColorValue(newColor: Long) {
        val currentColor = color
        // Returns early when the colour matches the cached one or is Color.Unspecified. In that
        // case the current colour and shader stay in place.
        if ((currentColor != null && currentColor.value.toLong() == newColor) || newColor == Color.Unspecified.value.toLong()) return
        color = Color(newColor.toULong())
        setColor(Color(newColor.toULong()).toArgb())
        // Clearing the shader afterwards lets the solid colour show and makes a later ShaderBrush
        // rebuild its shader.
        resetShader()
    }

    companion object {
        /**
         * Called only from the ShaderBrush branch, so the cast holds there.
         */
        private fun createShader(brush: Brush, size: Size): Shader {
            return (brush as ShaderBrush).createShader(size)
        }

        // Scales the colour's alpha by [alpha]; NaN or 1 and above leave the colour as it is.
        private fun modulateAlpha(color: Color, alpha: Float): Color =
            if (alpha.isNaN() || alpha >= 1f) color else color.copy(alpha = color.alpha * alpha)

        // A zero radius would remove the shadow layer, so the smallest positive radius stands in.
        private fun correctBlurRadius(blurRadius: Float): Float =
            if (blurRadius == 0f) Float.MIN_VALUE else blurRadius
    }
}
