/*
 * Turns a load percentage into a square bitmap of white text for the status bar small icon, or
 * null when no value is known. label caps the text at two digits, and bitmap draws that text
 * centred, shrinking the font when it would overflow.
 */
package id.my.sazai.resmon

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.roundToInt

/** Renders the numeric load as white text for the status bar icon. */
internal object StatusIconRenderer {
    /** Null means "show the normal app mark" instead of pretending a value exists. */
    fun label(pct: Int): String? = when {
        pct < 0 -> null
        // Values of 100 and above show as "99" so the text never exceeds two characters.
        pct >= 100 -> "99"
        else -> pct.toString()
    }

    fun bitmap(pct: Int, density: Float): Bitmap? {
        val text = label(pct) ?: return null
        // A 24 dp square, never smaller than 24 px; at density 2.75 it is 66 px.
        val size = (24f * density).roundToInt().coerceAtLeast(24)
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { bitmap ->
            Canvas(bitmap).apply {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    textAlign = Paint.Align.CENTER
                    textSize = size * 0.92f
                }
                val measured = paint.measureText(text)
                // Text wider than 94% of the square is scaled down by that ratio; with size 66 the
                // limit is 62.04, so a measured width of 70 multiplies the text size by about
                // 0.886.
                if (measured > size * 0.94f && measured > 0) paint.textSize *= size * 0.94f / measured
                val metrics = paint.fontMetrics
                drawText(
                    text,
                    size / 2f,
                    size / 2f - (metrics.ascent + metrics.descent) / 2f,
                    paint
                )
            }
        }
    }
}
