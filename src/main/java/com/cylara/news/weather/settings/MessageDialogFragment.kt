/*
 * Shows a message passed through the arguments, so the dialog is rebuilt the same on recreation;
 * the OK button only dismisses it.
 */
package com.cylara.news.weather.settings

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A message with an OK button. */
class MessageDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(requireArguments().getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val ARG_MESSAGE = "message"

        // The message goes into the arguments rather than a field, so a restored fragment still
        // has it.
        fun newInstance(message: String) = MessageDialogFragment().apply {
            arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
        }
    }
}
