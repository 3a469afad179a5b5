/*
 * Creates and binds the feed's view holders for a RecyclerView adapter, using the layout resource
 * id as the view type. createViewHolder inflates that layout through data binding and wraps it in
 * an ad, HTML, video-carousel or plain holder. bind then casts the feed item to the model that
 * holder expects. Attach, detach and recycle events are passed straight to the holder.
 */
package com.cylara.news.news.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.home.R
import com.cylara.news.home.databinding.AdBoxBinding
import com.cylara.news.home.databinding.VideoCarouselBinding
import com.cylara.news.home.databinding.WebViewBinding
import com.cylara.news.news.ui.adapter.viewholders.AdViewHolder
import com.cylara.news.news.ui.adapter.viewholders.BaseViewHolder
import com.cylara.news.news.ui.adapter.viewholders.CustomHtmlViewHolder
import com.cylara.news.news.ui.adapter.viewholders.VideoCarouselViewHolder
import com.cylara.news.news.ui.model.AdModel
import com.cylara.news.news.ui.model.ArticleModel
import com.cylara.news.news.ui.model.CustomHtmlModel
import com.cylara.news.news.ui.model.FeedItem

class NewsFeedAdapterDelegate(
    private val lifecycleOwner: LifecycleOwner?,
    private val itemClickListener: NewsFeedAdapter.OnItemClickListener
) {
    /**
     * Created on first use and handed to every carousel holder, so the nested carousel lists share
     * one pool of recycled item views.
     */
    private val recycledViewPool by lazy { RecyclerView.RecycledViewPool() }

    fun bind(holder: BaseViewHolder, item: FeedItem?) {
        // A null item leaves the holder as it was, still showing whatever it last displayed.
        item ?: return
        // Each cast below assumes the item matches the layout chosen for its position; a
        // mismatched item throws ClassCastException.
        when (holder) {
            is AdViewHolder -> {
                holder.bindAd((item as AdModel).ad)
            }

            is CustomHtmlViewHolder -> {
                holder.attachWebView((item as CustomHtmlModel).webView)
            }

            is VideoCarouselViewHolder -> {
                holder.bindCarousel(item as ArticleModel, recycledViewPool, itemClickListener)
            }

            else -> {
                holder.bind(item, itemClickListener)
            }
        }
    }

    /**
     * viewType must be a layout resource id, because it is inflated directly before being matched.
     */
    fun createViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
		val binding = DataBindingUtil.inflate<ViewDataBinding>(
			LayoutInflater.from(parent.context),
			viewType,
			parent,
			false
		)
		// Example: R.layout.ad_box yields an AdViewHolder, while any layout not listed falls
		// through to a plain BaseViewHolder.
		return when (viewType) {
			R.layout.ad_box -> {
				AdViewHolder(binding as AdBoxBinding, lifecycleOwner)
			}
			R.layout.web_view -> {
				CustomHtmlViewHolder(binding as WebViewBinding, lifecycleOwner)
			}
			R.layout.video_carousel -> {
				VideoCarouselViewHolder(binding as VideoCarouselBinding, lifecycleOwner)
			}
			else -> {
				BaseViewHolder(binding, lifecycleOwner)
			}
		}
	}

    fun onViewAttachedToWindow(holder: BaseViewHolder) {
        holder.onAttachedToWindow()
    }

    fun onViewDetachedFromWindow(holder: BaseViewHolder) {
        holder.onDetachedFromWindow()
    }

    fun onViewRecycled(holder: BaseViewHolder) {
        holder.onViewRecycled()
    }
}
