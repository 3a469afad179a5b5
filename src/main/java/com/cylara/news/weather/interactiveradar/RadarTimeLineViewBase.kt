package com.cylara.news.weather.interactiveradar

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView

/** The card the radar timeline is drawn on. */
open class RadarTimeLineViewBase(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    MaterialCardView(context, attrs, defStyleAttr)
