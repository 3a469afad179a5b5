/*
 * Reads the app's configuration from the JSON asset config.json and exposes its values to injected
 * callers. The file is parsed in the constructor, so a missing asset or malformed JSON throws when
 * the singleton is first created. The radar list is also built then, and the remaining getters
 * read the parsed object again on each call.
 */
package com.cylara.news.config

import android.content.Context
import com.cylara.news.home.R
import com.cylara.news.network.model.config.GeoConfig
import com.cylara.news.network.model.config.RadarSite
import com.cylara.news.network.model.config.RegionConfig
import com.cylara.news.network.model.config.StationConfig
import com.cylara.news.news.ui.model.AdUnitConfig
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/** The app's config, read once from assets/config.json. */
@Singleton
class ConfigUtils @Inject constructor(@ApplicationContext private val context: Context) {
    /**
     * Reads the whole asset on the constructing thread, so the first injection blocks on disk.
     */
    private val json = JSONObject(context.assets.open("config.json").bufferedReader().use { it.readText() })

    /**
     * optString yields an empty string for a missing key, which is turned into null here.
     */
    val defaultRadarLayer: String? = json.optString("defaultRadarLayer").ifEmpty { null }
    val mapSdkKey: String = json.optString("mapSdkKey")
    /**
     * getJSONArray throws if "radars" is absent, while a field missing from an entry becomes an
     * empty string.
     */
    val radars: List<RadarSite> = json.getJSONArray("radars").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            RadarSite(it.optString("siteId"), it.optString("layerName"), it.optString("type"))
        }
    }

    /**
     * optBoolean gives false when the key is absent.
     */
    fun isAdsEnabled(): Boolean = json.optBoolean("adsEnabled")

    fun getAdSource(): String = json.optString("adSource")

    /**
     * The station, region and geo getters return null only when their object is absent.
     */
    fun getStationConfig(): StationConfig? = json.optJSONObject("station")?.let {
        StationConfig(it.optString("callLetters"), it.optString("stationType"))
    }

    fun getRegionConfig(): RegionConfig? = json.optJSONObject("region")?.let {
        RegionConfig(it.optString("adUnitPrefix"), it.optString("region"))
    }

    fun getGeoConfig(): GeoConfig? = json.optJSONObject("geo")?.let {
        // A missing coordinate comes back from optDouble as NaN, not as 0.
        GeoConfig(it.optString("name"), it.optDouble("latitude"), it.optDouble("longitude"), it.optString("zipCode"))
    }

    /** The station's logo for the theme, served by the app's backend. */
    fun brandImageUrl(theme: String): String? =
        json.optJSONObject("brandImages")?.optString(theme)?.let { context.getString(R.string.api_base_url) + it }

    /** The ad unit named in the config ("BANNER AD", "BOX AD", "RADAR AD"). */
    fun adUnit(name: String): AdUnitConfig {
        // Throws JSONException when adUnits or the named unit is missing; path, width and height
        // are required. A missing expanded size falls back to the base size, so width 320 and
        // height 50 with no expanded values give a 320 by 50 expanded size.
        val unit = json.getJSONObject("adUnits").getJSONObject(name)
        return AdUnitConfig(
            adUnitPath = unit.getString("path"),
            width = unit.getInt("width"),
            height = unit.getInt("height"),
            expandedWidth = unit.optInt("expandedWidth", unit.getInt("width")),
            expandedHeight = unit.optInt("expandedHeight", unit.getInt("height")),
            section = unit.optString("section"),
            subSection = unit.optString("subSection"),
        )
    }
}
