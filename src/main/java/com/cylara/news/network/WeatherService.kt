/*
 * Fetches weather, the content feed, location search results and active alerts from the backend,
 * and maps the JSON answers onto model objects. Each public method builds a relative path with its
 * query, get() fetches that path as text, and private mappers turn JSON objects into forecasts,
 * alert counts and content items. text() and number() turn a missing key or a JSON null into
 * Kotlin null, so optional fields never throw when absent. Only the base URL is kept between
 * calls.
 */
package com.cylara.news.network

import android.content.Context
import com.cylara.news.data.room.model.ConfigEntity
import com.cylara.news.home.R
import com.cylara.news.network.model.AlertCount
import com.cylara.news.network.model.ContentItem
import com.cylara.news.network.model.ContentPage
import com.cylara.news.network.model.DayForecast
import com.cylara.news.network.model.DayParts
import com.cylara.news.network.model.ForecastDate
import com.cylara.news.network.model.Gallery
import com.cylara.news.network.model.PagedList
import com.cylara.news.network.model.PrecipitationDetail
import com.cylara.news.network.model.Video
import com.cylara.news.network.model.VideoKind
import com.cylara.news.network.model.WeatherAlert
import com.cylara.news.network.model.WeatherAlerts
import com.cylara.news.network.model.WeatherLinks
import com.cylara.news.network.model.WeatherResponse
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's backend (base URL R.string.api_base_url). Every call blocks: run it on Dispatchers.IO.
 * A failed request throws (IOException, or JSONException for an answer of the wrong shape).
 */
@Singleton
class WeatherService @Inject constructor(@ApplicationContext context: Context) {
    /**
     * Paths are appended directly to this URL, and none of them starts with a slash.
     */
    private val baseUrl = context.getString(R.string.api_base_url)

    /** The weather of the backend's place nearest to the coordinates. */
    fun weather(latitude: Double, longitude: Double): WeatherResponse {
        // Coordinates are written with Double.toString, so 40.7128 and -74.006 give
        // "weather?lat=40.7128&lon=-74.006".
        val json = JSONObject(get("weather?lat=$latitude&lon=$longitude"))
        val alerts = json.optJSONObject("alerts")
        // Every section is optional, and a missing section becomes null.
        return WeatherResponse(
            location = json.text("location"),
            current = json.optJSONObject("current")?.let(::dayForecast),
            hourly = json.optJSONArray("hourly")?.objects()?.map(::dayForecast),
            daily = json.optJSONArray("daily")?.objects()?.map(::dayForecast),
            links = json.optJSONObject("links")?.let { WeatherLinks(it.text("primaryUrl"), it.text("secondaryUrl")) },
            alerts = alerts?.let {
                // counts and schoolClosing each hold a single count, and either one may be absent.
                WeatherAlerts(it.optJSONObject("counts")?.let(::alertCount), it.optJSONObject("schoolClosing")?.let(::alertCount))
            },
        )
    }

    /** A page of the content feed; no key is the first page. */
    fun content(pageKey: String? = null): ContentPage {
        // With no key the path is just "content"; the key "a b" gives "content?page=a+b", because
        // URLEncoder encodes a space as a plus sign.
        val json = JSONObject(get("content" + pageKey?.let { "?page=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()))
        // Items whose type is neither gallery nor video are dropped; with no items object, the
        // page holds null.
        return ContentPage(json.optJSONObject("items")?.let { items ->
            PagedList(items.optJSONArray("list")?.objects()?.mapNotNull(::contentItem), items.text("nextPageKey"))
        })
    }

    /** Places whose name or zip code matches the query, as unsaved locations. */
    fun searchLocations(query: String): ArrayList<ConfigEntity> =
        JSONArray(get("locations?q=" + URLEncoder.encode(query, "UTF-8"))).objects().mapTo(ArrayList()) {
            // Results are unsaved and keep the entity defaults for position and flags; a missing
            // key, name, lat or lon throws JSONException.
            ConfigEntity(
                locationKey = it.getString("key"),
                name = it.getString("name"),
                latitude = it.getDouble("lat"),
                longitude = it.getDouble("lon"),
                zipCode = it.text("zip"),
                type = ConfigEntity.TYPE_UNSAVED,
            )
        }

    /** The active alerts at the coordinates. */
    fun activeAlerts(latitude: Double, longitude: Double): List<WeatherAlert> =
        JSONArray(get("alerts?lat=$latitude&lon=$longitude")).objects().map {
            // id, title and description are all required; a missing one throws JSONException.
            WeatherAlert(it.getString("id"), it.getString("title"), it.getString("description"))
        }

    private fun get(path: String): String {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            // The timeouts must be set before responseCode, because reading responseCode connects
            // and sends the request.
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // Any status other than 200 throws, including other 2xx codes.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $path")
            }
            // bufferedReader decodes the body as UTF-8.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect()
        }
    }

    /**
     * Used for the current, hourly and daily entries alike; a field that one kind of entry lacks
     * comes back as null.
     */
    private fun dayForecast(json: JSONObject) = DayForecast(
        temperature = json.number("temperature"),
        condition = json.text("condition"),
        feelsLike = json.text("feelsLike"),
        humidity = json.text("humidity"),
        pressure = json.text("pressure"),
        visibility = json.text("visibility"),
        visibilityMiles = json.text("visibilityMiles"),
        windDirection = json.text("windDirection"),
        windSpeed = json.number("windSpeed"),
        windGust = json.text("windGust"),
        gust = json.text("gust"),
        precipAmount = json.text("precipAmount"),
        precipChance = json.number("precipChance"),
        startTime = json.text("startTime"),
        endTime = json.text("endTime"),
        uvIndex = json.text("uvIndex"),
        sunrise = json.text("sunrise"),
        sunset = json.text("sunset"),
        forecastDate = json.text("date")?.let(::ForecastDate),
        dayParts = if (json.has("day") || json.has("night")) {
            // Built when either key is present, even if its value is JSON null, so both parts can
            // be null.
            DayParts(json.optJSONObject("day")?.let(::dayPart), json.optJSONObject("night")?.let(::dayPart))
        } else null,
        summary = json.text("summary"),
        highTemperatureDay = json.text("highDay"),
        highTemperatureNight = json.text("highNight"),
        lowTemperatureDay = json.text("lowDay"),
        lowTemperatureNight = json.text("lowNight"),
        feelsLikeDay = json.text("feelsLikeDay"),
        feelsLikeNight = json.text("feelsLikeNight"),
        cloudCover = json.text("cloudCover"),
        airQuality = json.text("airQuality"),
        rainfall = json.text("rainfall"),
        moonrise = json.text("moonrise"),
        moonset = json.text("moonset"),
    )

    private fun dayPart(json: JSONObject) =
        PrecipitationDetail(json.text("name"), json.number("precipChance"), json.text("snowfall"))

    private fun alertCount(json: JSONObject) = AlertCount(json.number("count"))

    /**
     * A missing or unknown type returns null, and content() then drops the item.
     */
    private fun contentItem(json: JSONObject): ContentItem? = when (json.text("type")) {
        "gallery" -> Gallery(json.text("title"), json.text("imageUrl"))
        "video" -> Video(
            id = json.text("id"),
            title = json.text("title"),
            smilUrl = json.text("smilUrl"),
            thumbnailUrl = json.text("thumbnailUrl"),
            duration = json.number("duration"),
            kind = json.optJSONObject("kind")?.let { VideoKind(it.text("name")) },
            tags = json.optJSONArray("tags")?.strings(),
            sections = json.optJSONArray("sections")?.strings(),
            metadata = json.optJSONObject("metadata")?.let { meta -> meta.keys().asSequence().associateWith { meta.getString(it) } },
        )
        else -> null
    }

    /**
     * getString converts numbers and booleans to text, so 72 becomes "72".
     */
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

    /**
     * getInt truncates a double and parses numeric text, so 72.6 gives 72; non-numeric text
     * throws.
     */
    private fun JSONObject.number(name: String): Int? = if (isNull(name)) null else getInt(name)

    /**
     * Throws JSONException if any element is not an object.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    private companion object {
        /**
         * Fifteen seconds, applied separately to connecting and to each wait for data while
         * reading.
         */
        const val TIMEOUT_MILLIS = 15_000
    }
}
