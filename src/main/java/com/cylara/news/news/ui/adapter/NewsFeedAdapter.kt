/*
 * Displays feed items in a RecyclerView, using each item's layoutId as its view type so the
 * delegate can inflate the matching holder. The adapter only forwards creation, binding, attach,
 * detach and recycle events to one delegate built from the lifecycle owner and the click listener.
 */
package com.cylara.news.news.ui.adapter

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.news.ui.adapter.viewholders.BaseViewHolder
import com.cylara.news.news.ui.model.FeedItem

/**
 * Shows feed items, each with its own layout as view type; holders are made and bound by
 * [NewsFeedAdapterDelegate].
 */
class NewsFeedAdapter(lifecycleOwner: LifecycleOwner?, itemClickListener: OnItemClickListener) :
    RecyclerView.Adapter<BaseViewHolder>() {

    private val delegate = NewsFeedAdapterDelegate(lifecycleOwner, itemClickListener)

    /**
     * Assigning a new list redraws every row, because the whole list is replaced without any
     * diffing.
     */
    var items: List<FeedItem> = emptyList()
        @SuppressLint("NotifyDataSetChanged")
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * Items that share a layout share a view type, so their holders can be reused for one another.
     */
    override fun getItemViewType(position: Int) = items[position].layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = delegate.createViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = delegate.bind(holder, items[position])

    override fun onViewAttachedToWindow(holder: BaseViewHolder) = delegate.onViewAttachedToWindow(holder)

    override fun onViewDetachedFromWindow(holder: BaseViewHolder) = delegate.onViewDetachedFromWindow(holder)

    override fun onViewRecycled(holder: BaseViewHolder) = delegate.onViewRecycled(holder)

    fun interface OnItemClickListener {
        fun onItemClick(item: FeedItem)
    }
}
