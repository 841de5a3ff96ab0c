package app.text

import J.f2_2
import J.m2_2
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import k0.A1_2
import k0.D1_2
import k0.Y_2
import k0.f0_2
import k0.o1_2
import k0.p0_2
import k0.p1_2
import k0.r0_2
import k0.S_2
import k0.z1_2

/**
 * Caches the last applied color, brush, shadow, decoration, draw style and blend mode, so setting
 * an equal value again skips the platform call.
 */
class StyledTextPaint(flags: Int, density: Float) : TextPaint(flags) {

    init {
        this.density = density
    }

    private var paintDelegate: o1_2? = null

    /**
     * Created on first use and reused afterwards.
     */
    private fun getPaintDelegate(): o1_2 {
        return paintDelegate
            ?: S_2.b(this).also { paintDelegate = it }
    }

    private var color: p0_2? = null
    private var brush: f0_2? = null
    private var shaderState: m2_2? = null
    private var shaderSize: j0.k_2? = null
    private var drawStyle: m0.g_2? = null

    private var textDecoration: U0.j_2 = U0.j_2.b.b()

    private var blendMode: Int = m0.f_2.m.a()
    private var shadow: A1_2 = A1_2.d.a()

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

    fun setBlendMode(value: Int) {
        if (Y_2.E(value, blendMode)) return
        getPaintDelegate().a(value)
        blendMode = value
    }

    fun getBlendModeValue(): Int = blendMode

    /**
     * A null brush only clears the shader. A solid brush becomes a color with alpha applied, and
     * any other brush type throws.
     */
    fun setBrush(newBrush: f0_2?, size: Long, alpha: Float) {
        if (newBrush == null) {
            resetShader()
            return
        }
        when (newBrush) {
            is D1_2 -> {
                val colorValue = U0.l_2.b(newBrush.b(), alpha)
                setColorValue(colorValue)
            }

            is z1_2 -> {
                val isShaderAlreadySet = brush == newBrush
                val currentSize = shaderSize
                // The shader is rebuilt only when the brush or the size differs from the cached
                // ones.
                if (!isShaderAlreadySet || currentSize == null || !j0.k_2.f(currentSize.m(), size)) {
                    // 9205357640488583168L is the unspecified size; no shader is cached for it
                    if (size != 9205357640488583168L) {
                        brush = newBrush
                        shaderSize = j0.k_2.c(size)
                        shaderState = f2_2.b(
                            {
                                createShader(newBrush, size)
                            }
                        )
                    }
                }
                // This runs even when the size is unspecified, so it applies the shader state
                // cached earlier, or null if there is none.
                getPaintDelegate().t(shaderState?.value as Shader?)
                // Clearing the cached color lets a later setColorValue with the same color apply
                // again.
                color = null
                PaintUtils.applyAlpha(this, alpha)
            }

            else -> {
                throw a5.n_2()
            }
        }
    }

    fun setShadow(shadow1: A1_2?) {
        if (shadow1 != null && this.shadow != shadow1) {
            this.shadow = shadow1
            val noShadow: A1_2 = A1_2.d.a()
            if (shadow1 == noShadow) {
                clearShadowLayer()
            } else {
                val shadowRadius = S0.e_2.b(shadow.b())
                // The offset packs x as float bits in the high 32 bits and y in the low 32 bits.
                // For example, 0x3F80000040000000 gives x = 1.0 and y = 2.0.
                val offsetX = Float.fromBits((shadow.d() shr 32).toInt())
                val offsetY = Float.fromBits((shadow.d() and 4294967295L).toInt())
                val shadowColor = r0_2.h(shadow.c())
                setShadowLayer(shadowRadius, offsetX, offsetY, shadowColor)
            }
        }
    }

    fun setTextDecoration(textDecoration: U0.j_2?) {
        if (textDecoration == null || this.textDecoration == textDecoration) return

        this.textDecoration = textDecoration
        val decorationFlags = U0.j_2.b
        val isUnderlineText = textDecoration.d(decorationFlags.c())
        // This reads the field assigned just above, which holds the same value as the parameter.
        val isStrikeThruText = this.textDecoration.d(decorationFlags.a())
        setUnderlineText(isUnderlineText)
        setStrikeThruText(isStrikeThruText)
    }

    fun setDrawStyle(drawStyle1: m0.g_2?) {
        if (drawStyle1 == null || drawStyle == drawStyle1) return

        drawStyle = drawStyle1

        // Fill needs no more setup. Any style other than fill must be m0.k_2, or the call throws.
        if (drawStyle1 == m0.j_2.a) {
            setStyle(Paint.Style.FILL)
            return
        }
        if (drawStyle1 !is m0.k_2) {
            throw a5.n_2()
        }
        getPaintDelegate().A(p1_2.a.b())
        getPaintDelegate().D(drawStyle1.e())
        getPaintDelegate().v(drawStyle1.c())
        getPaintDelegate().z(drawStyle1.b())
        getPaintDelegate().q(drawStyle1.a())
        drawStyle1.d()
        getPaintDelegate().s(null)
    }

    fun setColorValue(newColor: Long) {
        val currentColor = color
        // 16L is the unspecified color
        if ((currentColor != null && p0_2.m(currentColor.u(), newColor)) || newColor == 16L) return
        color = p0_2.g(newColor)
        setColor(r0_2.h(newColor))
        // A solid color replaces any brush shader.
        resetShader()
    }

    companion object {
        private fun createShader(brush: f0_2, size: Long): Shader {
            return (brush as z1_2).b(size)
        }
    }
}
