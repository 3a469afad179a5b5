/*
 * Builds the settings panel at runtime: radio groups for the map type and the raster layer, and
 * one checkbox per geo overlay of the map view found in the parent fragment's view. Every pick is
 * written straight to PreferenceStorage; nothing here touches the map itself. If the parent view
 * has no map view, only the done button is wired and the lists stay empty. How the panel closes
 * depends on the form factor: on tablets WeatherFragment removes it, otherwise the enclosing
 * bottom sheet is hidden.
 */
package com.cylara.news.weather.interactiveradar.settings

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.activityViewModels
import com.cylara.news.core.PreferenceStorage
import com.cylara.news.home.R
import com.cylara.news.weather.WeatherFragment
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.interactiveradar.getLayerTitle
import com.cylara.news.weather.interactiveradar.selectableLayers
import com.cylara.news.weather.settings.BaseSettingsFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.wsi.mapsdk.map.WSIMapType
import com.wsi.mapsdk.map.WSIMapView
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The map settings panel of the weather screen: map type, raster layer and geo overlays. Each
 * choice is stored at once; the weather screen applies stored changes to the map.
 */
@AndroidEntryPoint(BaseSettingsFragment::class)
class MapLayerSettingsFragment : Hilt_MapLayerSettingsFragment(R.layout.fragment_map_layer_settings) {
    @Inject
    lateinit var preferenceStorage: PreferenceStorage

    private val weatherViewModel: WeatherViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.mapSettingsDone).setOnClickListener { close() }
        // Stops after wiring the done button, because the choice lists need the map view for its
        // overlays and selectable layers.
        val mapView = parentFragment?.view?.findViewById<WSIMapView>(R.id.mapView) ?: return

        // Each map type becomes a pair of stored value and shown title; getLayerTitle finds the
        // title under the map_type_ prefix.
        val types = WSIMapType.values().map { it.title to getLayerTitle(requireContext(), "map_type_", it.title) }
        // With no stored map type, LIGHT is shown as checked, although nothing is stored until the
        // user picks.
        addChoices(view.findViewById(R.id.mapTypes), types, preferenceStorage.mapType ?: WSIMapType.LIGHT.title) {
            preferenceStorage.mapType = it
        }
        // Layers are paired as (name, title); a null selectedLayer leaves every layer button
        // unchecked.
        val layers = selectableLayers(mapView, requireContext(), weatherViewModel.radars).map { it.name to it.title }
        addChoices(view.findViewById(R.id.mapLayers), layers, preferenceStorage.selectedLayer) {
            preferenceStorage.selectedLayer = it
        }

        val overlays = view.findViewById<LinearLayout>(R.id.mapOverlays)
        // A mutable working copy shared by all checkbox listeners; each change stores a fresh
        // immutable snapshot of it.
        val selected = preferenceStorage.selectedOverlays.orEmpty().toMutableSet()
        mapView.wsiMap.allGeoOverlays.forEach { overlay ->
            overlays.addView(
                CheckBox(requireContext()).apply {
                    text = overlay.name
                    isChecked = overlay.name in selected
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) selected += overlay.name else selected -= overlay.name
                        preferenceStorage.selectedOverlays = selected.toSet()
                    }
                },
            )
        }
    }

    /** One radio button per (value, title), the [checked] value checked; [onPick] gets the value picked. */
    private fun addChoices(group: RadioGroup, choices: List<Pair<String, String>>, checked: String?, onPick: (String) -> Unit) {
        choices.forEach { (value, title) ->
            val button = RadioButton(requireContext()).apply {
                id = View.generateViewId()
                text = title
            }
            group.addView(button)
            // The button is checked only after addView, since RadioGroup.check needs it in the
            // group. The listener is attached after that, so this initial check does not call
            // onPick.
            if (value == checked) group.check(button.id)
            button.setOnCheckedChangeListener { _, isChecked -> if (isChecked) onPick(value) }
        }
    }

    /** Phones slide the panel away; tablets take it off the screen. */
    private fun close() {
        if (isTablet()) {
            (parentFragment as? WeatherFragment)?.removeMapLayerSettings()
        } else {
            BottomSheetBehavior.from(requireView().parent as View).state = BottomSheetBehavior.STATE_HIDDEN
        }
    }
}
