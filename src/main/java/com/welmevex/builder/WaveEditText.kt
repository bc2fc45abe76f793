/*
 * Extends EditText to draw a red wavy underline under one text line chosen by errorLine. Setting
 * errorLine does not redraw; the mark appears on the next draw. 0 or any value past the line count
 * draws nothing.
 */
package com.welmevex.builder

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.widget.EditText

class WaveEditText(ctx: Context) : EditText(ctx) {
    var errorLine: Int = 0
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#ef4444")
        // Stroke width is 2dp, e.g. 6px at density 3.
        strokeWidth = ctx.resources.displayMetrics.density * 2f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    // Draws a red wavy underline below the 1-based errorLine
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Before the text is laid out, layout is null and no underline is drawn.
        val lay = layout ?: return
        if (errorLine <= 0 || errorLine > lay.lineCount) return
        // Places the wave 4dp above the line's bottom, shifted by top padding into view
        // coordinates.
        val lineBottom = lay.getLineBottom(errorLine - 1) + paddingTop.toFloat() - context.resources.displayMetrics.density * 4f
        val startX = paddingLeft.toFloat()
        // Wave is at least 20px long even when padding leaves less room.
        val len = (width - paddingLeft - paddingRight).coerceAtLeast(20)
        val amp = context.resources.displayMetrics.density * 2.5f
        val step = context.resources.displayMetrics.density * 6f
        val path = Path()
        path.moveTo(startX, lineBottom)
        var x = 0f
        while (x <= len) {
            // Sine with amplitude 2.5dp and period 12dp, sampled every 2px; at density 2 peaks
            // fall 24px apart.
            val y = lineBottom + kotlin.math.sin((x / step) * Math.PI).toFloat() * amp
            path.lineTo(startX + x, y)
            x += 2f
        }
        canvas.drawPath(path, wavePaint)
    }
}
