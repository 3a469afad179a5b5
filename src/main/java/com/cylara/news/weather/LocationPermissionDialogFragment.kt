/*
 * Shows an alert dialog whose message depends on a background flag read from its arguments. The
 * positive button opens the app's page in the system settings, and the negative one only closes
 * the dialog.
 */
package com.cylara.news.weather

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.cylara.news.home.R

/** Explains why location (or background location) is needed after the system stops asking, and offers the app's settings. */
class LocationPermissionDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when no arguments were set, so instances should come from
        // newInstance, which always sets the flag.
        val isBackground = requireArguments().getBoolean(ARG_BACKGROUND)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.location_permission_title)
            .setMessage(if (isBackground) R.string.location_background_rationale else R.string.location_rationale)
            .setPositiveButton(R.string.location_app_settings) { _, _ ->
                startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null))
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        /**
         * The tag under which the dialog can be shown and later found in the fragment manager.
         */
        const val TAG = "LocationPermissionDialogFragment"
        private const val ARG_BACKGROUND = "is_background"

        fun newInstance(isBackground: Boolean) = LocationPermissionDialogFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_BACKGROUND, isBackground) }
        }
    }
}
