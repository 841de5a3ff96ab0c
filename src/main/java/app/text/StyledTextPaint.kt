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

/**
 * Caches the last applied color, brush, shadow, decoration, draw style and blend mode, so setting
 * an equal value again skips the platform call.
 */
class StyledTextPaint(flags: Int, density: Float) : TextPaint(flags) {

    init {
        this.density = density
    }

    private var paintDelegate: androidx.compose.ui.graphics.Paint? = null

    /**
     * Created on first use and reused afterwards.
     */
    private fun getPaintDelegate(): androidx.compose.ui.graphics.Paint {
        return paintDelegate
            ?: this.asComposePaint().also { paintDelegate = it }
    }

    private var color: Color? = null
    private var brush: Brush? = null
    private var shaderState: State<Shader?>? = null
    private var shaderSize: Size? = null
    private var drawStyle: DrawStyle? = null

    private var textDecoration: TextDecoration = TextDecoration.None

    private var blendMode: BlendMode = DrawScope.DefaultBlendMode
    private var shadow: Shadow = Shadow.None

    /**
     * Drops the cached brush, its size and shader state, and the paint's shader, so the next brush
     * call rebuilds them.
     */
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
     * A null brush only clears the shader. A solid brush becomes a color with alpha applied, and
     * any other brush type throws.
     */
    fun setBrush(newBrush: Brush?, size: Size, alpha: Float) {
        if (newBrush == null) {
            resetShader()
            return
        }
        when (newBrush) {
            is SolidColor -> {
                val colorValue = modulateAlpha(newBrush.value, alpha).value.toLong()
                setColorValue(colorValue)
            }

            is ShaderBrush -> {
                val isShaderAlreadySet = brush == newBrush
                val currentSize = shaderSize
                // The shader is rebuilt only when the brush or the size differs from the cached
                // ones.
                if (!isShaderAlreadySet || currentSize == null || currentSize != size) {
                    // 9205357640488583168L is the unspecified size; no shader is cached for it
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
                // This runs even when the size is unspecified, so it applies the shader state
                // cached earlier, or null if there is none.
                getPaintDelegate().shader = shaderState?.value as Shader?
                // Clearing the cached color lets a later setColorValue with the same color apply
                // again.
                color = null
                PaintUtils.applyAlpha(this, alpha)
            }

            else -> {
                throw NoWhenBranchMatchedException()
            }
        }
    }

    fun setShadow(shadow1: Shadow?) {
        if (shadow1 != null && this.shadow != shadow1) {
            this.shadow = shadow1
            val noShadow: Shadow = Shadow.None
            if (shadow1 == noShadow) {
                clearShadowLayer()
            } else {
                val shadowRadius = correctBlurRadius(shadow.blurRadius)
                // The offset packs x as float bits in the high 32 bits and y in the low 32 bits.
                // For example, 0x3F80000040000000 gives x = 1.0 and y = 2.0.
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
        val decorationFlags = TextDecoration
        val isUnderlineText = textDecoration.contains(decorationFlags.Underline)
        // This reads the field assigned just above, which holds the same value as the parameter.
        val isStrikeThruText = this.textDecoration.contains(decorationFlags.LineThrough)
        setUnderlineText(isUnderlineText)
        setStrikeThruText(isStrikeThruText)
    }

    fun setDrawStyle(drawStyle1: DrawStyle?) {
        if (drawStyle1 == null || drawStyle == drawStyle1) return

        drawStyle = drawStyle1

        // Fill needs no more setup. Any style other than fill must be Stroke, or the call throws.
        if (drawStyle1 == Fill) {
            setStyle(Paint.Style.FILL)
            return
        }
        if (drawStyle1 !is Stroke) {
            throw NoWhenBranchMatchedException()
        }
        getPaintDelegate().style = PaintingStyle.Stroke
        getPaintDelegate().strokeWidth = drawStyle1.width
        getPaintDelegate().strokeMiterLimit = drawStyle1.miter
        getPaintDelegate().strokeJoin = drawStyle1.join
        getPaintDelegate().strokeCap = drawStyle1.cap
        drawStyle1.pathEffect
        getPaintDelegate().pathEffect = null
    }

    fun setColorValue(newColor: Long) {
        val currentColor = color
        // 16L is the unspecified color
        if ((currentColor != null && currentColor.value.toLong() == newColor) || newColor == 16L) return
        color = Color(newColor.toULong())
        setColor(Color(newColor.toULong()).toArgb())
        // A solid color replaces any brush shader.
        resetShader()
    }

    companion object {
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
