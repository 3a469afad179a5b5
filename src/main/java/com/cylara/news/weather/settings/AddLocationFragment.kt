/*
 * A confirmation dialog whose location travels through fragment arguments. newInstance writes the
 * ConfigEntity fields into a Bundle, and onCreateDialog rebuilds an entity from them, so the
 * dialog survives recreation. Confirming passes that entity to the activity-scoped
 * LocationViewModel, while cancelling does nothing. On every dismissal, confirmed or not, the
 * listener set through setListener is told.
 */
package com.cylara.news.weather.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.weather.LocationViewModel

/** Asks whether to save a search result to the user's locations; the listener hears when it closes. */
class AddLocationFragment : DialogFragment() {

    interface Listener {
        fun onDismiss()
    }

    /**
     * Not kept in the arguments, so after the fragment is recreated it stays null until
     * setListener is called again.
     */
    private var listener: Listener? = null

    private val viewModel by activityViewModels<LocationViewModel>()

    fun setListener(listener: Listener): AddLocationFragment = apply { this.listener = listener }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A missing key or name falls back to an empty string, and a missing latitude or longitude
        // reads as Bundle's default of 0.0.
        val location = ConfigEntity(
            locationKey = args.getString(ARG_KEY).orEmpty(),
            name = args.getString(ARG_NAME).orEmpty(),
            latitude = args.getDouble(ARG_LATITUDE),
            longitude = args.getDouble(ARG_LONGITUDE),
            zipCode = args.getString(ARG_ZIP),
        )
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.add_location)
            .setMessage(getString(R.string.add_location_msg, location.name))
            .setPositiveButton(R.string.add_location_confirm) { _, _ -> viewModel.addLocation(location) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss()
    }

    companion object {
        private const val ARG_KEY = "key"
        private const val ARG_NAME = "name"
        private const val ARG_LATITUDE = "latitude"
        private const val ARG_LONGITUDE = "longitude"
        private const val ARG_ZIP = "zip"

        /**
         * Writes the Bundle that onCreateDialog reads back; the ARG_ keys must match on both
         * sides.
         */
        fun newInstance(location: ConfigEntity) = AddLocationFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_KEY, location.locationKey)
                putString(ARG_NAME, location.name)
                putDouble(ARG_LATITUDE, location.latitude)
                putDouble(ARG_LONGITUDE, location.longitude)
                putString(ARG_ZIP, location.zipCode)
            }
        }
    }
}
