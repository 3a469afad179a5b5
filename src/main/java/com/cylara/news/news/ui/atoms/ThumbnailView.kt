package com.cylara.news.news.ui.atoms

import android.content.Context
import android.util.AttributeSet
import com.facebook.drawee.drawable.p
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
        hierarchy.y(DrawableRes.placeholder, p.c.g_2)
        with(context.obtainStyledAttributes(attrs, StyleableIds.ThumbnailView, 0, 0)) {
            // centerInsideScale defaults to false, picking the second scale type below.
            val centerInside = getBoolean(StyleableIds.ThumbnailView_centerInsideScale, false)
            hierarchy.v(
                if (centerInside) p.c.f_3
                else p.c.g_2
            )
            // The TypedArray is recycled once both values are read.
            recycle()
        }
    }
}
