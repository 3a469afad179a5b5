/*
 * Lists LocationItem rows with an optional leading placeholder. When the first item is not the
 * current location, offset is 1, adapter position p shows items[p - 1], and position 0 shows a
 * current-location row with no item. Only row 0 can carry a permission warning, chosen from the
 * location permission and, from Android Q on, the background location permission. Setting
 * isOrganizing rebinds everything, swapping the alert switches and action buttons for delete
 * buttons. Drags reorder the backing list in place through onMove, and onMoveFinished reports the
 * whole order once.
 */
package com.cylara.news.weather.settings

import android.Manifest
import android.graphics.Typeface
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.core.utils.PermissionChecks
import com.cylara.news.core.utils.PermissionHelper
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.data.room.model.isCurrentLocation
import com.cylara.news.home.R
import java.util.Collections

/**
 * The saved locations. Row 0 is the device's location: its saved row, or one that offers to turn
 * location on; it also asks for background location while that is off. A tap selects a location,
 * the delete button shown while organizing removes it, and each saved row has an alert switch
 * (weather-alerts mode only hides the screen's search and organize controls).
 */
class LocationListAdapter(
    private val listener: ItemClickListener,
    isWeatherAlerts: Boolean,
) : RecyclerView.Adapter<LocationListAdapter.ViewHolder>() {

    interface ItemClickListener {
        fun onLocationsChanged(locations: ArrayList<ConfigEntity>)
        fun onDeleteClicked(location: ConfigEntity)
        fun onLocationSelected(location: ConfigEntity)
        fun onRequestLocation(isWarning: Boolean)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.locationName)
        val message: TextView = view.findViewById(R.id.locationMessage)
        val action: Button = view.findViewById(R.id.locationAction)
        val alertSwitch: CompoundButton = view.findViewById(R.id.alertSwitch)
        val delete: Button = view.findViewById(R.id.deleteButton)
    }

    private val items = ArrayList<LocationItem>()
    /**
     * Set by onMove and cleared by onMoveFinished, so a drag that never changes the order reports
     * nothing.
     */
    private var moved = false

    var isOrganizing = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /** 1 while row 0 stands in for a device location not saved yet. */
    private val offset get() = if (items.firstOrNull()?.location?.isCurrentLocation() == true) 0 else 1

    fun setItems(items: List<LocationItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size + offset

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_location, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getOrNull gives null for the placeholder row: with offset 1, position 0 maps to index
        // -1.
        val item = items.getOrNull(position - offset)
        val context = holder.itemView.context
        // A missing item counts as no location, so the placeholder always shows the location-off
        // warning.
        val hasLocation = item != null && PermissionHelper.hasLocationPermission(context)
        val backgroundOff = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !PermissionChecks.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Example: row 0 with location granted but background location denied on Android Q or
        // later gets location_background_off. Rows other than 0 never get a warning.
        val warning = when {
            position != 0 -> null
            !hasLocation -> R.string.location_off
            backgroundOff -> R.string.location_background_off
            else -> null
        }
        holder.name.text = item?.title ?: context.getString(R.string.location_current)
        holder.name.setTypeface(null, if (item?.location?.isSelected == true) Typeface.BOLD else Typeface.NORMAL)
        holder.message.isVisible = warning != null
        warning?.let(holder.message::setText)
        holder.action.isVisible = warning != null && !isOrganizing
        // Passes true when location itself is unavailable, and false when only background location
        // is missing.
        holder.action.setOnClickListener { listener.onRequestLocation(!hasLocation) }
        // The old listener is removed before isChecked is set. Otherwise a recycled holder would
        // report the rebind as a user toggle, possibly for another row's item.
        holder.alertSwitch.setOnCheckedChangeListener(null)
        holder.alertSwitch.isChecked = item?.alertsOn == true
        holder.alertSwitch.isVisible = item != null && !isOrganizing
        holder.alertSwitch.setOnCheckedChangeListener { _, checked -> item?.toggleAlerts(checked) }
        holder.delete.isVisible = isOrganizing && item != null
        holder.delete.setOnClickListener { item?.let { listener.onDeleteClicked(it.location) } }
        holder.itemView.setOnClickListener {
            // Taps do nothing while organizing. On the location-off row a tap asks for location;
            // on a saved row it passes on a copy marked selected.
            when {
                isOrganizing -> Unit
                warning == R.string.location_off -> listener.onRequestLocation(true)
                item != null -> listener.onLocationSelected(item.location.copy(isSelected = true))
            }
        }
    }

    /** Row 0 stays in place. */
    fun canMove(position: Int) = position in 1 until itemCount

    fun onMove(from: Int, to: Int): Boolean {
        // canMove keeps row 0 fixed; the adapter positions are then shifted by offset to address
        // the backing list.
        if (!canMove(from) || !canMove(to)) return false
        Collections.swap(items, from - offset, to - offset)
        notifyItemMoved(from, to)
        moved = true
        return true
    }

    /** At the drop, the new order is reported once. */
    fun onMoveFinished() {
        if (!moved) return
        moved = false
        // A new list of the locations in their current order, so the listener holds no reference
        // to the adapter's items.
        listener.onLocationsChanged(ArrayList(items.map { it.location }))
    }
}
