/*
 * A Fresco drawee view that shows a center-cropped placeholder and scales the loaded image with
 * center-crop, or with center-inside when the centerInsideScale attribute is true.
 */
package com.cylara.news.news.ui.atoms

import android.content.Context
import android.util.AttributeSet
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.cylara.news.home.R

class ThumbnailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : SimpleDraweeView(context, attrs, defStyle) {

    init {
        hierarchy.setPlaceholderImage(R.drawable.placeholder, ScalingUtils.ScaleType.CENTER_CROP)
        // The attribute defaults to false when it is absent, and the typed array is recycled once
        // it has been read.
        with(context.obtainStyledAttributes(attrs, R.styleable.ThumbnailView, 0, 0)) {
            val centerInside = getBoolean(R.styleable.ThumbnailView_centerInsideScale, false)
            hierarchy.setActualImageScaleType(
                if (centerInside) ScalingUtils.ScaleType.CENTER_INSIDE
                else ScalingUtils.ScaleType.CENTER_CROP
            )
            recycle()
        }
    }
}
