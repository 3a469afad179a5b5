package com.cylara.news.weather.interactiveradar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSeekBar
import com.cylara.news.core.extensions.dpToPx

/** The timeline's seek bar: it marks the frame of the current time and writes a label over the thumb. */
class RadarSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatSeekBar(context, attrs) {
    var indicatorText = ""
        private set
    private var nowIndex = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 11.dpToPx().toFloat()
        textAlign = Paint.Align.CENTER
    }

    fun setIndicatorText(text: String) {
        indicatorText = text
        invalidate()
    }

    fun setNowIndex(index: Int) {
        nowIndex = index
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (max <= 0) return
        val track = width - paddingLeft - paddingRight
        if (nowIndex in 0..max) {
            val x = paddingLeft + track * nowIndex / max.toFloat()
            canvas.drawRect(x - 1.dpToPx(), height - 6.dpToPx().toFloat(), x + 1.dpToPx(), height.toFloat(), paint)
        }
        canvas.drawText(indicatorText, paddingLeft + track * progress / max.toFloat(), paint.textSize, paint)
    }
}
