/*
 * Dialog that lets the user pick a chart graph type, starting from the type given to newInstance.
 * Tapping an option stores the chosen type and dismisses. Tapping the background, the close icon
 * or the toolbar navigation dismisses without changing it. onDismiss then sends the stored type to
 * the dismiss listener, so closing without a choice reports the starting type.
 */
package com.cylara.news.weather.forecast.hourly

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.cylara.news.core.extensions.FragmentViewBindingPropertyDelegate
import com.cylara.news.core.ui.BaseDialogFragment
import com.cylara.news.home.R
import com.cylara.news.home.databinding.FragmentGraphTypeSelectorBinding

/**
 * A fragment for user to set/change [NbcChartView.GraphType]. Callback will be
 * notified with an interface.
 */
class GraphTypeSelectorFragment : BaseDialogFragment(R.layout.fragment_graph_type_selector) {
    /**
     * Resolves against the fragment's current view, so it is used only from onViewCreated onward.
     */
    private val binding by FragmentViewBindingPropertyDelegate(this, FragmentGraphTypeSelectorBinding::bind, null)

    fun interface GraphTypeDismissListener {
        fun onGraphTypeDismissed(graphType: NbcChartView.GraphType)
    }

    fun interface GraphTypeClickListener {
        fun onGraphTypeClick(graphType: NbcChartView.GraphType)
    }

    /**
     * Read from the arguments in onViewCreated and overwritten when an option is tapped. onDismiss
     * reports its current value.
     */
    private lateinit var graphType: NbcChartView.GraphType
    private var listener: GraphTypeDismissListener? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requires the bundle built by newInstance. The cast expects the enum value stored under
        // GRAPH_TYPE_ARGS.
        graphType = requireArguments()[GRAPH_TYPE_ARGS] as NbcChartView.GraphType
        // The new type is stored before dismiss() so that onDismiss reports the selection rather
        // than the starting type.
        binding.graphTypeView.setGraphTypeClickListener(
            GraphTypeClickListener {
                graphType = it
                dismiss()
            }
        )
        binding.graphTypeView.setGraphType(graphType)
        binding.root.setOnClickListener { dismiss() }
        // Nullable because view binding includes the close icon only in some layouts.
        binding.closeIcon?.setOnClickListener { dismiss() }
        binding.toolbar.setNavigationOnClickListener { dismiss() }
    }

    /**
     * Returns the fragment for chaining. The listener is a plain field, so a fragment that is
     * recreated starts with none.
     */
    fun setOnDismissListener(listener: GraphTypeDismissListener) = apply {
        this.listener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Called before super.onDismiss, so the listener runs while the fragment is still being
        // dismissed.
        listener?.onGraphTypeDismissed(graphType)
        super.onDismiss(dialog)
    }

    companion object {
        private const val GRAPH_TYPE_ARGS = "args_graph_type"

        fun newInstance(graphType: NbcChartView.GraphType) = GraphTypeSelectorFragment().apply {
            arguments = bundleOf(GRAPH_TYPE_ARGS to graphType)
        }
    }
}
