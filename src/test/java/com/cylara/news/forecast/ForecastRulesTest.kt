package com.cylara.news.forecast

import androidx.databinding.Observable
import com.cylara.news.config.ConfigUtils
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

/** The rules the forecast panel rests on: formatting, placeholders, SMIL parsing and media sources. */
@RunWith(RobolectricTestRunner::class)
class ForecastRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun tenDay(day: DayForecast, daytime: Boolean = true) =
        TenDayForecastViewModel(context, WeatherViewModel(WeatherService(context), ConfigUtils(context)), day, daytime)

    @Test
    fun tenDayRowFormatsReadingsAndShowsPlaceholders() {
        val day = DayForecast(
            windSpeed = 12, windGust = "21", windDirection = "SW", humidity = "58", rainfall = "0.40",
            forecastDate = ForecastDate("12/16/2026 12:00:00 AM"), sunrise = "05:24:00 AM", sunset = "08:27:00 PM",
            highTemperatureDay = "75", highTemperatureNight = "66", lowTemperatureDay = "66", lowTemperatureNight = "58",
            dayParts = DayParts(PrecipitationDetail(null, 10, "0"), PrecipitationDetail("Night", 70, "1.0")),
            summary = "Rain.",
        )
        val dayRow = tenDay(day)
        val nightRow = tenDay(day, false)
        assertEquals("Wednesday,December 16", dayRow.formatDate())
        assertEquals(listOf("75°", "66°"), listOf(dayRow.getHighTemp(), dayRow.getLowTemp()))
        assertEquals(listOf("66°", "58°"), listOf(nightRow.getHighTemp(), nightRow.getLowTemp()))
        assertEquals(listOf("5:24 AM", "8:27 PM"), listOf(dayRow.getSunrise(), dayRow.getSunset()))
        assertEquals(listOf("12 mph", "21 mph", "58%", "0.40 in"),
            listOf(dayRow.getWindSpeed(), dayRow.getWindGust(), dayRow.getHumidity(), dayRow.getRainfall()))
        // the day part has no name, so the night part's figures are shown
        assertEquals(listOf("70%", "1.0 in"), listOf(dayRow.getPrecipitationChance(), dayRow.getSnowfall()))
        assertEquals("Rain.", dayRow.getWeatherDescription())

        val empty = tenDay(DayForecast(condition = "Sunny"))
        assertEquals(List(9) { "-" }, listOf(empty.formatDate(), empty.getHighTemp(), empty.getFeelsLike(),
            empty.getSunrise(), empty.getWindSpeed(), empty.getWindGust(), empty.getHumidity(), empty.getRainfall(),
            empty.getSummaryText()))
        assertEquals("Sunny", empty.getWeatherDescription())
    }

    @Test
    fun hourlyItemFormatsReadingsAndRebindsOnANewHour() {
        val hour = DayForecast(temperature = 69, precipChance = 20, windSpeed = 12, windDirection = "SW",
            windGust = "21", humidity = "58", startTime = "07:05:00 PM")
        val model = HourlyForecastViewModel(context, hour)
        assertEquals(listOf("69", "20%", "12", "SW", "21 mph", "58%", "7:05 PM"), listOf(model.temperatureText,
            model.precipChanceText, model.windSpeedText, model.windDirectionText, model.windGustText,
            model.humidityText, model.startTimeText))
        var changes = 0
        model.addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
            override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
                changes++
            }
        })
        model.setForecast(hour.copy())
        assertEquals(0, changes)
        model.setForecast(DayForecast())
        assertEquals(1, changes)
        assertEquals(List(6) { "-" }, listOf(model.temperatureText, model.precipChanceText, model.windSpeedText,
            model.windDirectionText, model.windGustText, model.startTimeText))
        assertEquals(0, model.temperature)
    }

    @Test
    fun smilGivesTheStreamAndTheOptionalCaption() {
        fun parse(xml: String) = SmilDownloader().parse(xml.byteInputStream())
        val withCaption = parse("""<smil><body><par><video src="http://h/v.m3u8"/>
            <textstream src="http://h/c.vtt" type="text/vtt" systemLanguage="en"/><video src="http://h/other.m3u8"/>
            </par></body></smil>""")
        assertEquals(SmilDocument(SmilVideo("http://h/v.m3u8"), SmilCaption("http://h/c.vtt", "text/vtt", "en")), withCaption)
        assertEquals(SmilDocument(SmilVideo("http://h/v.m3u8"), null), parse("""<smil><video src="http://h/v.m3u8"/></smil>"""))
    }

    @Test
    fun mediaSourceIsHlsAloneOrMergedWithTheCaption() {
        val viewModel = PlayerFragmentViewModel()
        val video = SmilVideo("http://h/v.m3u8")
        assertTrue(viewModel.buildMediaSource(context, SmilDocument(video, null)) is HlsMediaSource)
        val captioned = SmilDocument(video, SmilCaption("http://h/c.vtt", null, "en"))
        assertTrue(viewModel.buildMediaSource(context, captioned) is MergingMediaSource)
        val subtitle = viewModel.buildMediaItem(captioned).playbackProperties!!.subtitles.single()
        assertEquals(listOf("http://h/c.vtt", "application/ttml+xml", "en"),
            listOf(subtitle.uri.toString(), subtitle.mimeType, subtitle.language))
    }
}
