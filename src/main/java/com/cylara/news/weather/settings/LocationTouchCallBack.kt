/*
 * Connects ItemTouchHelper to LocationListAdapter. The drag flags come from isDraggable and the
 * adapter's canMove, each move is handed to the adapter, and the end of a gesture calls
 * onMoveFinished.
 */
package com.cylara.news.weather.settings

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Long-press dragging of the location rows, only while [isDraggable]; a drop saves the order. */
class LocationTouchCallBack(private val adapter: LocationListAdapter) : ItemTouchHelper.Callback() {

    var isDraggable = false

    override fun isLongPressDragEnabled() = isDraggable

    override fun isItemViewSwipeEnabled() = false

    /**
     * Zero flags, for row 0 or while dragging is off, keep that holder from being picked up at
     * all; swiping is never allowed.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (isDraggable && adapter.canMove(viewHolder.bindingAdapterPosition)) {
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        } else {
            0
        }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
        adapter.onMove(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // clearView runs once the dragged view settles, which is when the adapter reports the new
        // order.
        adapter.onMoveFinished()
    }
}
