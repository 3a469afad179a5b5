package com.cylara.news.core.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** The language the user chose for the app; null follows the device. */
object LocaleManager {
    var locale: Locale? = null

    fun wrapContext(context: Context): Context {
        val chosen = locale ?: return context
        Locale.setDefault(chosen)
        val configuration = Configuration(context.resources.configuration).apply { setLocale(chosen) }
        return context.createConfigurationContext(configuration)
    }
}

object LocaleUtils {
    fun isSpanish(): Boolean = Locale.getDefault().language == "es"
}
