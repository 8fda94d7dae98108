/*
 * Draws a pill-shaped horizontal bar: a full-width rounded track, then a rounded fill in the
 * accent colour whose width follows ratio.
 */
package id.my.sazai.resmon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class BarView(ctx: Context, private val accent: Int) : View(ctx) {
    /**
     * Values outside 0..1 are clamped, and each assignment triggers a redraw.
     */
    var ratio = 0f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF1C2A44.toInt() }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val rect = RectF()

    override fun onDraw(c: Canvas) {
        val h = height.toFloat()
        val w = width.toFloat()
        val r = h / 2f
        rect.set(0f, 0f, w, h)
        c.drawRoundRect(rect, r, r, track)
        if (ratio > 0f) {
            // bulat SELALU: lebar fill minimal = tinggi bar (bar tipis/dominan tetap rounded)
            val fw = r * 2f + ratio * (w - 2f * r)
            // The fill starts at one bar height so both ends stay round. With h=10, w=100 and
            // ratio 0.5 it is 10 + 0.5·90 = 55; ratio 1 gives w.
            rect.set(0f, 0f, fw, h)
            c.drawRoundRect(rect, r, r, fill)
        }
    }
}
