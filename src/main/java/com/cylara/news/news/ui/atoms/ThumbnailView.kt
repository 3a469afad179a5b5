package com.cylara.news.news.ui.atoms

import android.content.Context
import android.util.AttributeSet
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.home.DrawableRes
import com.cylara.news.home.StyleableIds

class ThumbnailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SimpleDraweeView(context, attrs, defStyle) {

    init {
        // Placeholder drawable with a fixed scale type.
        hierarchy.setPlaceholderImage(DrawableRes.placeholder, ScalingUtils.ScaleType.CENTER_CROP)
        with(context.obtainStyledAttributes(attrs, StyleableIds.ThumbnailView, 0, 0)) {
            // centerInsideScale defaults to false, picking the second scale type below.
            val centerInside = getBoolean(StyleableIds.ThumbnailView_centerInsideScale, false)
            hierarchy.setActualImageScaleType(
                if (centerInside) ScalingUtils.ScaleType.CENTER_INSIDE
                else ScalingUtils.ScaleType.CENTER_CROP
            )
            // The TypedArray is recycled once both values are read.
            recycle()
        }
    }
}
