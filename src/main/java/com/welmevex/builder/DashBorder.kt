/*
 * Draws a rounded-rectangle background filled with one colour and outlined with a dashed stroke.
 * The corner radius is clamped to the current bounds each time draw runs.
 */
package com.welmevex.builder

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** 虚线框背景（填充 + 虚线描边）。 */
class DashBorder(fill: Int, private val radius: Float, strokeW: Int, strokeC: Int) : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    init {
        fillPaint.color = fill
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeW.toFloat()
        strokePaint.color = strokeC
        // The dash pattern is 14 pixels drawn, then 10 pixels skipped, starting at phase 0.
        strokePaint.pathEffect = DashPathEffect(floatArrayOf(14f, 10f), 0f)
    }
    override fun draw(canvas: Canvas) {
        // The radius is capped at half the shorter side. Bounds of 100×40 with radius 30 give r =
        // 20.
        val r = radius.coerceAtMost(bounds.width().coerceAtMost(bounds.height()) / 2f)
        canvas.drawRoundRect(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(), r, r, fillPaint)
        // Each edge is inset by half the stroke width, so the whole stroke stays inside the
        // bounds. A width of 4 insets each side by 2.
        canvas.drawRoundRect(bounds.left + strokePaint.strokeWidth / 2, bounds.top + strokePaint.strokeWidth / 2,
            bounds.right - strokePaint.strokeWidth / 2, bounds.bottom - strokePaint.strokeWidth / 2, r, r, strokePaint)
    }
    /**
     * Alpha and colour filter requests are ignored, so drawing uses only the paints' own colours.
     */
    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Suppress("DEPRECATION")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
