/*
 * Robolectric unit tests for the pieces behind the forecast panel, built directly from the
 * application context without launching an activity. They check how ten-day rows and hourly items
 * format hand-made DayForecast values, with "-" for missing or unparseable data. They also check
 * that the SMIL parser yields the stream and optional caption, and which ExoPlayer media source
 * and subtitle the player view model builds from that result.
 */
package com.cylara.news.forecast

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.Observable
import com.cylara.news.config.ConfigUtils
import com.cylara.news.home.databinding.ItemHourlyForecastBinding
import com.cylara.news.network.WeatherService
import com.cylara.news.network.model.DayForecast
import com.cylara.news.network.model.DayParts
import com.cylara.news.network.model.ForecastDate
import com.cylara.news.network.model.PrecipitationDetail
import com.cylara.news.videoplayer.smil.SmilCaption
import com.cylara.news.videoplayer.smil.SmilDocument
import com.cylara.news.videoplayer.smil.SmilVideo
import com.cylara.news.videoplayer.smil.downloader.SmilDownloader
import com.cylara.news.videoplayer.viewmodel.PlayerFragmentViewModel
import com.cylara.news.weather.WeatherViewModel
import com.cylara.news.weather.forecast.daily.TenDayForecastViewModel
import com.cylara.news.weather.forecast.hourly.HourlyForecastViewModel
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the forecast panel: formatting, placeholders, SMIL parsing, media sources. */
@RunWith(RobolectricTestRunner::class)
class ForecastRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A fresh WeatherViewModel backs each row; the daytime flag decides whether the day or the
     * night high is shown.
     */
    private fun tenDay(day: DayForecast, daytime: Boolean = true) =
        TenDayForecastViewModel(context, WeatherViewModel(WeatherService(context), ConfigUtils(context)), day, daytime)

    @Test
    fun tenDayRowFormatsReadingsAndShowsPlaceholders() {
        val day = DayForecast(
            windSpeed = 12, windDirection = "SW", rainfall = "0.40", forecastDate = ForecastDate("12/16/2026 12:00:00 AM"),
            sunrise = "05:24:00 AM", highTemperatureDay = "75", highTemperatureNight = "66", summary = "Rain.",
            dayParts = DayParts(PrecipitationDetail(null, 10, "0"), PrecipitationDetail("Night", 70, "1.0")),
        )
        val row = tenDay(day)
        // "12/16/2026 12:00:00 AM" becomes "Wednesday,December 16", "05:24:00 AM" becomes "5:24
        // AM", and the night row shows highTemperatureNight, 66.
        assertEquals(listOf("Wednesday,December 16", "75°", "66°", "5:24 AM", "12 mph", "0.40 in", "Rain."),
            listOf(row.formatDate(), row.getHighTemp(), tenDay(day, false).getHighTemp(), row.getSunrise(),
                row.getWindSpeed(), row.getRainfall(), row.getWeatherDescription()))
        // the day part has no name, so the night part's figures are shown
        assertEquals(listOf("70%", "1.0 in"), listOf(row.getPrecipitationChance(), row.getSnowfall()))

        // With only condition set, every reading falls back to "-" while the description comes
        // from the condition, "Sunny".
        val empty = tenDay(DayForecast(condition = "Sunny"))
        assertEquals(listOf("-", "-", "-", "-", "-", "-", "Sunny"), listOf(empty.formatDate(), empty.getHighTemp(),
            empty.getSunrise(), empty.getWindSpeed(), empty.getRainfall(), empty.getSummaryText(), empty.getWeatherDescription()))
        // Inputs in other formats, a sunrise without seconds or an ISO date, yield "-" instead of
        // throwing.
        val otherFormat = tenDay(DayForecast(sunrise = "5:24", forecastDate = ForecastDate("2026-12-16")))
        assertEquals(listOf("-", "-"), listOf(otherFormat.formatDate(), otherFormat.getSunrise()))
    }

    @Test
    fun hourlyItemFormatsReadingsAndRebindsOnANewHour() {
        // A start time of "07:05:00 PM" is shown as "7:05 PM".
        val hour = DayForecast(temperature = 69, precipChance = 20, windSpeed = 12, windDirection = "SW", startTime = "07:05:00 PM")
        val model = HourlyForecastViewModel(context, hour)
        fun texts() = listOf(model.temperatureText, model.precipChanceText, model.windDirectionText, model.windSpeedText, model.startTimeText)
        assertEquals(listOf("69", "20%", "SW", "12", "7:05 PM"), texts())
        var changes = 0
        model.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                changes++
            }
        })
        // Executing pending bindings first attaches the item to the model, so later updates reach
        // the layout.
        val item = ItemHourlyForecastBinding.inflate(LayoutInflater.from(context)).apply { viewModel = model; executePendingBindings() }
        // An equal copy of the current forecast raises no change, while the empty forecast raises
        // exactly one, giving a count of 1.
        model.setForecast(hour.copy())
        model.setForecast(DayForecast())
        item.executePendingBindings()
        assertEquals(1, changes)
        assertEquals(List(5) { "-" }, texts())
        // The bound layout's first child shows the same placeholder after the pending bindings
        // run.
        assertEquals("-", ((item.root as ViewGroup).getChildAt(0) as TextView).text)
        // A 24-hour time such as "19:05" isn't parsed and falls back to "-".
        model.setForecast(DayForecast(startTime = "19:05"))
        assertEquals("-", model.startTimeText)
    }

    @Test
    fun smilGivesTheStreamAndTheOptionalCaption() {
        fun parse(xml: String) = SmilDownloader().parse(xml.byteInputStream())
        // Only the first video is kept, and the textstream supplies the caption's source, type and
        // language.
        val withCaption = parse("""<smil><body><par><video src="h/v.m3u8"/>
            <textstream src="h/c.vtt" type="text/vtt" systemLanguage="en"/><video src="h/other.m3u8"/>
            </par></body></smil>""")
        assertEquals(SmilDocument(SmilVideo("h/v.m3u8"), SmilCaption("h/c.vtt", "text/vtt", "en")), withCaption)
        // Without a textstream the caption is null, and the video is found even outside body and
        // par.
        assertEquals(SmilDocument(SmilVideo("h/v.m3u8"), null), parse("""<smil><video src="h/v.m3u8"/></smil>"""))
    }

    @Test
    fun mediaSourceIsHlsAloneOrMergedWithTheCaption() {
        val viewModel = PlayerFragmentViewModel()
        val video = SmilVideo("h/v.m3u8")
        // A document without a caption yields an HLS source alone; with a caption the stream is
        // merged with it.
        assertTrue(viewModel.buildMediaSource(context, SmilDocument(video, null)) is HlsMediaSource)
        val captioned = SmilDocument(video, SmilCaption("h/c.vtt", null, "en"))
        assertTrue(viewModel.buildMediaSource(context, captioned) is MergingMediaSource)
        val subtitle = viewModel.buildMediaItem(captioned).playbackProperties!!.subtitles.single()
        // A caption with a null type is given the "application/ttml+xml" MIME type in the media
        // item.
        assertEquals(listOf("h/c.vtt", "application/ttml+xml", "en"),
            listOf(subtitle.uri.toString(), subtitle.mimeType, subtitle.language))
    }
}
