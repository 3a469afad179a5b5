package com.cylara.news.weather.interactiveradar

import android.content.Context

object AnalyticsParams {
    /**
     * The string resource named prefix + value (e.g. "wsi_LayerTemperature"), or the value itself
     * when there is none.
     */
    fun getParam(context: Context, prefix: String, value: String): String {
        val id = context.resources.getIdentifier(prefix + value, "string", context.packageName)
        return if (id == 0) value else context.getString(id)
    }
}
