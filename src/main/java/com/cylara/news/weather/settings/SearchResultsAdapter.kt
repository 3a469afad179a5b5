/*
 * Binds search results as single TextViews and forwards the tapped ConfigEntity to the listener;
 * setItems replaces the whole list and redraws every row.
 */
package com.cylara.news.weather.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R

/** The places a search found; a tap offers to add one. */
class SearchResultsAdapter(private val listener: Listener) : RecyclerView.Adapter<SearchResultsAdapter.ViewHolder>() {

    interface Listener {
        fun onLocationAdded(location: ConfigEntity)
    }

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var items: List<ConfigEntity> = emptyList()

    /** Null clears the list. */
    fun setItems(items: ArrayList<ConfigEntity>?) {
        this.items = items.orEmpty()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_search_result, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val location = items[position]
        // A blank zip is dropped just like a missing one. Example: Springfield with zip "" shows
        // "Springfield", and with zip 62701 it shows "Springfield, 62701".
        holder.text.text = listOfNotNull(location.name, location.zipCode?.ifBlank { null }).joinToString(", ")
        holder.text.setOnClickListener { listener.onLocationAdded(location) }
    }
}
