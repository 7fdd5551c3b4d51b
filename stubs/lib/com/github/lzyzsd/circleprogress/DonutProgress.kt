// Stand-in for the DonutProgress view of lzyzsd's circleprogress (the release with a Float
// progress is not served): a ring that fills progress / max of the way round.
package com.github.lzyzsd.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class DonutProgress(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12f
        color = Color.rgb(255, 193, 7)
    }

    var max = 100
        set(value) {
            // Takes any value, where the library's setter ignores a max of 0 or less.
            field = value
            invalidate()
        }

    var progress = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth / 2
        canvas.drawArc(inset, inset, width - inset, height - inset, -90f, 360f * progress / max, false, paint)
    }
}
