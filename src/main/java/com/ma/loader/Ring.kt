/*
 * Draws a stroked arc inside the view, from the top anticlockwise by the angle last given to
 * update; both update and updateColor redraw the view.
 */
package com.ma.loader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * The ball's orbit: an arc from the top that fills the way the ball goes, up to the ball's angle.
 */
class Ring @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attributeSet, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val oval = RectF()
    private var angle = 0f

    // Loader passes the ball's angle in degrees, 0 to 360, for both.
    fun update(width: Float, height: Float) {
        // Only the first argument is kept; height is ignored.
        angle = width
        invalidate()
    }

    // color is a colour resource id.
    fun updateColor(color: Int) {
        paint.color = context.getColor(color)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        paint.strokeWidth = width / 20f
        oval.set(0f, 0f, width.toFloat(), height.toFloat())
        // Insetting by half the stroke keeps the stroke inside the view: at 66 px wide the stroke
        // is 3.3 px and the oval is inset 1.65 px.
        oval.inset(paint.strokeWidth / 2, paint.strokeWidth / 2)
        // 270 is the top; the ball goes anticlockwise, so the sweep is negative.
        canvas.drawArc(oval, 270f, -angle, false, paint)
    }
}
