package com.cylara.news.news.ui.adapter.viewholders

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.home.BR
import com.cylara.news.news.ui.adapter.NewsFeedAdapter
import com.cylara.news.news.ui.model.FeedItem

/**
 * Holds a feed item's binding. The generic [bind] hands the item to the layout's `item` variable
 * (layouts without one just show themselves) and reports taps to the listener.
 */
open class BaseViewHolder(
    private val binding: ViewDataBinding,
    private val lifecycleOwner: LifecycleOwner?
) : RecyclerView.ViewHolder(binding.root) {

    open fun onAttachedToWindow() {}

    open fun onDetachedFromWindow() {}

    open fun onViewRecycled() {}

    fun bind(item: FeedItem, listener: NewsFeedAdapter.OnItemClickListener) {
        lifecycleOwner?.let { binding.lifecycleOwner = it }
        binding.setVariable(BR.item, item)
        binding.root.setOnClickListener { listener.onItemClick(item) }
        binding.executePendingBindings()
    }
}
