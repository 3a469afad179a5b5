package com.cylara.news.weather.forecast

import java.util.Locale

/** Turns the config's region name into its ad-targeting value. */
object RegionMapper {
    private const val NO_REGION = "national"

    /** Lower case, words joined by "-" (e.g. "New York" gives "new-york"); no name gives "national". */
    fun toRegion(region: String?): String =
        region.orEmpty().lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.isNotEmpty() }.joinToString("-").ifEmpty { NO_REGION }
}
