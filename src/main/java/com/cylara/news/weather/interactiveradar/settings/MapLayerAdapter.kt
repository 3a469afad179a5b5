/*
 * Shows a row of chips with one fixed chip that calls onOpenSettings, followed by one checkable
 * chip per layer given to setLayers. Adapter positions are one ahead of the layer list, so
 * position p shows layers[p - 1]. Each bind reads the checked state from storage.selectedLayer, so
 * the adapter keeps no selection of its own: a tap writes the new choice to storage and rebinds
 * every chip.
 */
package com.cylara.news.weather.interactiveradar.settings

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylara.news.analytics.adobe.ActionModule
import com.cylara.news.analytics.adobe.AdobeAnalyticsManager
import com.cylara.news.core.PreferenceStorage
import com.cylara.news.core.extensions.dpToPx
import com.cylara.news.home.R
import com.cylara.news.weather.interactiveradar.AnalyticsParams
import com.cylara.news.weather.interactiveradar.RadarLayerItem
import com.google.android.material.chip.Chip

/**
 * The chips over the map: position 0 opens the map settings, the others select a raster layer
 * (stored as the selected layer, which the weather screen applies).
 */
class MapLayerAdapter(
    private val storage: PreferenceStorage,
    private val analytics: AdobeAnalyticsManager,
    private val onOpenSettings: () -> Unit,
) : RecyclerView.Adapter<MapLayerAdapter.ChipHolder>() {
    private val layers = mutableListOf<RadarLayerItem>()

    class ChipHolder(val chip: Chip) : RecyclerView.ViewHolder(chip)

    fun setLayers(layers: List<RadarLayerItem>) {
        this.layers.clear()
        this.layers.addAll(layers)
        notifyDataSetChanged()
    }

    fun clearLayers() {
        layers.clear()
        notifyDataSetChanged()
    }

    /** Retitles the chip at [position] (the settings chip counts as position 0). */
    fun updateLiveRadarName(name: String, position: Int) {
        // Only positions 1..layers.size name a layer. Position 0 is the settings chip, and any
        // larger position is ignored. Example: with three layers, position 3 retitles layers[2].
        if (position in 1..layers.size) {
            layers[position - 1] = layers[position - 1].copy(title = name)
            notifyItemChanged(position)
        }
    }

    /**
     * With no layers even the settings chip is hidden; otherwise one extra item is added for it,
     * so four layers give five chips.
     */
    override fun getItemCount() = if (layers.isEmpty()) 0 else layers.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ChipHolder(
            Chip(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { marginEnd = 8.dpToPx() }
            },
        )

    override fun onBindViewHolder(holder: ChipHolder, position: Int) {
        val chip = holder.chip
        if (position == 0) {
            // Holders are reused across positions, so the settings chip has to clear the icon,
            // checkability and click listener that a layer chip may have left on it.
            chip.setText(R.string.map_layers)
            chip.chipIcon = null
            chip.isCheckable = false
            chip.setOnClickListener { onOpenSettings() }
            return
        }
        val item = layers[position - 1]
        chip.text = item.title
        chip.setChipIconResource(item.icon)
        chip.isCheckable = true
        // The chip is checked only when its name equals the stored selection; a null selection
        // checks none.
        chip.isChecked = item.name == storage.selectedLayer
        chip.setOnClickListener {
            val param = AnalyticsParams.getParam(chip.context, "wsi_Layer", item.name)
            analytics.trackAction(ActionModule.WEATHER_CLICK, "radar layer - $param")
            storage.selectedLayer = item.name
            // Rebinds every chip so the one checked before is unchecked against the newly stored
            // value.
            notifyDataSetChanged()
        }
    }
}
