/*
 * Re-centres the toolbar's title and subtitle text views, and an optional brand image,
 * horizontally after the normal toolbar layout, and narrows them when they would run into other
 * visible children. onLayout calls positionCenteredViews, which gets the free span around the
 * centre from computeViewBoundLimits and passes each view to centerViewWithinLimits. Setting a
 * brand image URL, from XML or later, creates or removes a SimpleDraweeView child. While that
 * child exists and centering is on, the title and subtitle are made invisible on each layout and
 * the image takes the centre. Changing a centering flag requests a new layout.
 */
package com.cylara.news.core.ui.view

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.Priority
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.appbar.MaterialToolbar
import com.cylara.news.core.extensions.dp
import com.cylara.news.core.utils.ToolbarUtils
import com.cylara.news.home.R

/**
 * A [MaterialToolbar] that supports centered [title] and [subtitle] views along
 * with a brand image view that is mutually exclusive with the title and subtitle views.
 *
 * The centered views are positioned to avoid overlapping with the start/end aligned views.
 */
class NbcMaterialToolbar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.toolbarStyle
) : MaterialToolbar(context, attrs, defStyleAttr) {

    /**
     * positionCenteredViews does nothing unless at least one of these two flags is true.
     */
    private var titleCentered = false
    private var subtitleCentered = false
    /**
     * Created by ensureBrandImageView and set back to null when setBrandImageUrl receives null.
     */
    var brandImageView: SimpleDraweeView? = null
    private var brandImageUrl: String? = null

    init {
        with(context.obtainStyledAttributes(attrs, R.styleable.NbcMaterialToolbar)) {
            titleCentered =
                getBoolean(R.styleable.NbcMaterialToolbar_titleCentered, false)
            subtitleCentered =
                getBoolean(R.styleable.NbcMaterialToolbar_subtitleCentered, false)
            // A missing attribute yields null, so this runs the removal path, which shows the
            // title and subtitle.
            setBrandImageUrl(getString(R.styleable.NbcMaterialToolbar_brandImageUrl))
            recycle()
        }
    }

    /**
     * Returns the left and right pixel limits of the span around the toolbar's centre that is free
     * of other visible children, ignoring the views that are being centred.
     */
    private fun computeViewBoundLimits(
        title: TextView?,
        subtitle: TextView?
    ): Pair<Int, Int> {
        val toolbarWidth = measuredWidth
        val centerX = toolbarWidth / 2
        var lowerBound = paddingLeft
        var upperBound = toolbarWidth - paddingRight
        // Example: width 400 gives centre 200 and left padding 16; a nav button with right edge 56
        // raises the lower bound to 56, and a menu whose left edge is 340 lowers the upper bound
        // to 340, giving (56, 340).
        for (child in children) {
            if (child.visibility == View.GONE ||
                child === title ||
                child === subtitle ||
                child === brandImageView
            ) {
                continue
            }

            // A child counts only if its right edge lies left of the centre and past the current
            // bound, so a child that straddles the centre moves neither limit.
            if (lowerBound + 1 <= child.right && child.right < centerX) {
                lowerBound = child.right
            }

            if (centerX + 1 <= child.left && child.left < upperBound) {
                upperBound = child.left
            }
        }
        return Pair(lowerBound, upperBound)
    }

    private fun positionCenteredViews() {
        if (!titleCentered && !subtitleCentered) return

        val title = ToolbarUtils.getTitleTextView(this)
        val subtitle = ToolbarUtils.getSubtitleTextView(this)

        if (title == null && subtitle == null) return

        // The title and subtitle are fitted into the same limits.
        val bounds = computeViewBoundLimits(title, subtitle)
        if (titleCentered && title != null) {
            centerViewWithinLimits(title, bounds)
        }
        if (subtitleCentered && subtitle != null) {
            centerViewWithinLimits(subtitle, bounds)
        }
        // This is reached only when a centering flag is on and a title or subtitle view exists.
        brandImageView?.let { brandImage ->
            title?.visibility = View.INVISIBLE
            subtitle?.visibility = View.INVISIBLE
            centerViewWithinLimits(brandImage, bounds)
        }
    }

    /**
     * Calling this again is a no-op; the first call adds a 176 by 24 dp child that scales its
     * image to fit inside.
     */
    fun ensureBrandImageView() {
        if (brandImageView == null) {
            brandImageView = SimpleDraweeView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    176.dp,
                    24.dp
                )
            }

            brandImageView?.hierarchy
                ?.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)

            addView(brandImageView)
        }
    }

    /**
     * Centres the view's measured width on the toolbar midpoint, then trims both sides equally by
     * the larger overlap with the limits. The top and bottom from the earlier layout are kept.
     */
    fun centerViewWithinLimits(
        viewToCenter: View,
        bounds: Pair<Int, Int>
    ) {
        val toolbarWidth = measuredWidth
        val viewWidth = viewToCenter.measuredWidth
        val leftSide = toolbarWidth / 2 - viewWidth / 2
        val rightSide = leftSide + viewWidth

        // Negative overlaps clamp to zero. Example: toolbar 400, view 200 gives sides 100 and 300;
        // limits (120, 340) give adjustment 20, so the view is remeasured to 160 and placed at 120
        // to 280.
        var adjustment = (bounds.first - leftSide).coerceAtLeast(0)
        adjustment = adjustment.coerceAtLeast(
            (rightSide - bounds.second).coerceAtLeast(0)
        )
        if (adjustment > 0) {
            viewToCenter.measure(
                MeasureSpec.makeMeasureSpec(viewWidth - 2 * adjustment, MeasureSpec.EXACTLY),
                viewToCenter.measuredHeightAndState
            )
            viewToCenter.layout(
                leftSide + adjustment,
                viewToCenter.top,
                rightSide - adjustment,
                viewToCenter.bottom
            )
        } else {
            viewToCenter.layout(
                leftSide,
                viewToCenter.top,
                rightSide,
                viewToCenter.bottom
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // This runs after super so that children already have positions and measured sizes; it
        // then overrides their horizontal placement.
        positionCenteredViews()
    }

    fun setBrandImageUrl(brandImageUrl: String?) {
        this.brandImageUrl = brandImageUrl
        // A null URL detaches the brand image view, shows the title and subtitle again and makes no
        // image request.
        if (brandImageUrl == null) {
            removeView(brandImageView)
            brandImageView = null
            ToolbarUtils.getTitleTextView(this)?.visibility = View.VISIBLE
            ToolbarUtils.getSubtitleTextView(this)?.visibility = View.VISIBLE
            return
        }
        // A non-null URL reuses or creates the image view and requests the image at high priority
        // without using the disk cache.
        ensureBrandImageView()
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(brandImageUrl))
            .setRequestPriority(Priority.HIGH)
            .disableDiskCache()
            .build()
        brandImageView?.setImageRequest(imageRequest)
    }

    override fun setTitleCentered(centered: Boolean) {
        // A layout is requested only when the value actually changes.
        if (titleCentered != centered) {
            titleCentered = centered
            requestLayout()
        }
    }

    override fun setSubtitleCentered(subtitleCentered: Boolean) {
        if (this.subtitleCentered != subtitleCentered) {
            this.subtitleCentered = subtitleCentered
            requestLayout()
        }
    }
}
