/*
 * Shows four checkable options that each stand for a chart graph type, and reports which one the
 * user taps. At construction it reads an optional height attribute, falling back to a dimension
 * resource, and applies it to every option. One shared click handler maps the tapped view's id to
 * a GraphType and forwards it to the listener. That handler is attached only in
 * setGraphTypeClickListener, so taps do nothing until a listener is set. setGraphType marks an
 * option checked without going through the handler.
 */
package com.cylara.news.weather.forecast.hourly

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.cylara.news.home.R
import com.cylara.news.home.databinding.GraphTypeSelectionBinding

class GraphTypeSelectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated with attachToParent true, so the options become children of this layout. It is
     * declared above the init block, so it already exists when init calls setOptionHeight.
     */
    private val binding = GraphTypeSelectionBinding.inflate(LayoutInflater.from(context), this, true)
    private var clickListener: OnClickListener
    private var graphTypeListener: GraphTypeSelectorFragment.GraphTypeClickListener? = null

    init {
        context.obtainStyledAttributes(attrs, R.styleable.GraphTypeSelectionView).apply {
            setOptionHeight(
                getDimensionPixelSize(
                    R.styleable.GraphTypeSelectionView_graphTypeViewHeight,
                    context.resources.getDimensionPixelSize(R.dimen.weather_chart_graph_type_selector_height_default)
                )
            )
        }.recycle()
        // All four options share this handler. An id that matches none of them falls back to
        // TEMP_PRECIP.
        clickListener = OnClickListener { v ->
            val graphType = when (v.id) {
                binding.tempPrecipitation.id -> NbcChartView.GraphType.TEMP_PRECIP
                binding.tempFeelsLike.id -> NbcChartView.GraphType.TEMP_FEELS_LIKE
                binding.tempHumidity.id -> NbcChartView.GraphType.TEMP_HUMIDITY
                binding.wind.id -> NbcChartView.GraphType.WIND
                else -> NbcChartView.GraphType.TEMP_PRECIP
            }
            graphTypeListener?.onGraphTypeClick(graphType)
        }
    }

    /**
     * Changes the height on each option's existing layout params and assigns them back, which
     * makes the view lay out again at the new size.
     */
    fun setOptionHeight(optionHeight: Int) {
        binding.tempPrecipitation.apply {
            layoutParams = layoutParams.apply { height = optionHeight }
        }
        binding.tempFeelsLike.apply {
            layoutParams = layoutParams.apply { height = optionHeight }
        }
        binding.tempHumidity.apply {
            layoutParams = layoutParams.apply { height = optionHeight }
        }
        binding.wind.apply {
            layoutParams = layoutParams.apply { height = optionHeight }
        }
    }

    /**
     * Only checks the option for the given type. Setting isChecked is not a click, so the graph
     * type listener is not called.
     */
    fun setGraphType(graphType: NbcChartView.GraphType) {
        when (graphType) {
            NbcChartView.GraphType.TEMP_FEELS_LIKE -> binding.tempFeelsLike.isChecked = true
            NbcChartView.GraphType.TEMP_HUMIDITY -> binding.tempHumidity.isChecked = true
            NbcChartView.GraphType.TEMP_PRECIP -> binding.tempPrecipitation.isChecked = true
            NbcChartView.GraphType.WIND -> binding.wind.isChecked = true
        }
    }

    /**
     * Calling this again replaces the stored listener, and the same shared handler is set on each
     * option again.
     */
    fun setGraphTypeClickListener(onGraphTypeChangeListener: GraphTypeSelectorFragment.GraphTypeClickListener) {
        graphTypeListener = onGraphTypeChangeListener
        binding.wind.apply {
            setOnClickListener(clickListener)
        }
        binding.tempFeelsLike.apply {
            setOnClickListener(clickListener)
        }
        binding.tempHumidity.apply {
            setOnClickListener(clickListener)
        }
        binding.tempPrecipitation.apply {
            setOnClickListener(clickListener)
        }
    }
}
