/*
 * Binds an article's video row: a nested NewsFeedAdapter shows the article's video cards and
 * shares one recycled view pool across carousels.
 */
package com.cylara.news.news.ui.adapter.viewholders

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.home.databinding.VideoCarouselBinding
import com.cylara.news.news.ui.adapter.NewsFeedAdapter
import com.cylara.news.news.ui.model.ArticleModel

/**
 * An article's videos in a horizontal list whose item views come from the pool all carousels
 * share.
 */
class VideoCarouselViewHolder(
    private val binding: VideoCarouselBinding,
    private val lifecycleOwner: LifecycleOwner?
) : BaseViewHolder(binding, lifecycleOwner) {

    fun bindCarousel(
        item: ArticleModel,
        pool: RecyclerView.RecycledViewPool,
        listener: NewsFeedAdapter.OnItemClickListener
    ) {
        binding.item = item
        binding.videos.setRecycledViewPool(pool)
        // A fresh adapter is made on each bind with the same click listener, so taps on a video
        // card reach the feed's listener.
        binding.videos.adapter = NewsFeedAdapter(lifecycleOwner, listener).apply { items = item.videos }
        binding.executePendingBindings()
    }
}
