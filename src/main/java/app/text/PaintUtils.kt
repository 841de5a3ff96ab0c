package app.text

import android.graphics.Paint

object PaintUtils {
    /** Sets the paint's alpha from 0..1, clamped; NaN leaves the paint as it is. */
    fun applyAlpha(paint: Paint, alpha: Float) {
        if (!alpha.isNaN()) paint.alpha = Math.round(alpha.coerceIn(0f, 1f) * 255)
    }
}
