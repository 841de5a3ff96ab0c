/*
 * Applies a Compose DrawStyle to Android text painting as a character span. Fill switches the
 * paint to fill mode, while a Stroke copies its width, miter, join and cap into the TextPaint. The
 * two converters below map Compose join and cap values onto the Paint enums.
 */
package app.text.span

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

class DrawStyleSpan(private val style: DrawStyle) : CharacterStyle(), UpdateAppearance {

    override fun updateDrawState(paint: TextPaint?) {
        if (paint != null) {
            when (style) {
                Fill -> paint.style = Paint.Style.FILL
                is Stroke -> {
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = style.width
                    paint.strokeMiter = style.miter
                    paint.strokeJoin = toPaintJoin(style.join)
                    paint.strokeCap = toPaintCap(style.cap)
                    // Resets the path effect to none, so an effect set on the paint earlier isn't
                    // carried into this stroke.
                    paint.pathEffect = null
                }
            }
        }
    }
}

/**
 * Any join value other than the three matched here falls back to MITER.
 */
internal fun toPaintJoin(join: StrokeJoin): Paint.Join = when (join) {
    StrokeJoin.Miter -> Paint.Join.MITER
    StrokeJoin.Round -> Paint.Join.ROUND
    StrokeJoin.Bevel -> Paint.Join.BEVEL
    else -> Paint.Join.MITER
}

/**
 * Any cap value other than the three matched here falls back to BUTT.
 */
internal fun toPaintCap(cap: StrokeCap): Paint.Cap = when (cap) {
    StrokeCap.Butt -> Paint.Cap.BUTT
    StrokeCap.Round -> Paint.Cap.ROUND
    StrokeCap.Square -> Paint.Cap.SQUARE
    else -> Paint.Cap.BUTT
}
