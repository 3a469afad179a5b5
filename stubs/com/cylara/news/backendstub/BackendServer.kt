// Stand-in for the app's HTTP backend: answers from the city list in stubs/backend/cities.json.
package com.cylara.news.backendstub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * GET /weather?lat=&lon= (nearest city), /content?page=, /locations?q=, /alerts?lat=&lon=,
 * /video/{id}.smil, /captions/{id}.vtt, /pages/{alerts|closings}/{id}.html, /images/{name}.png.
 * Data: system property backend.data, else stubs/backend/cities.json.
 */
object BackendServer {
    private var server: HttpServer? = null
    private var cities: List<JSONObject> = emptyList()
    private val hourFormat = SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH)
    private val dateFormat = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH)

    @Synchronized
    fun start(port: Int) {
        if (server != null) return
        val array = JSONArray(File(System.getProperty("backend.data") ?: "stubs/backend/cities.json")
            .readLines().filterNot { it.startsWith("//") }.joinToString("\n"))
        cities = (0 until array.length()).map { array.getJSONObject(it) }
        server = try {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                createContext("/") { handle(it) }
                start()
            }
        } catch (e: java.net.BindException) {
            null // another class loader's copy of this server already answers on the port
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) = try {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val base = "http://" + exchange.requestHeaders.getFirst("Host")
        val id = path.substringAfterLast("/").substringBefore(".")
        when {
            path == "/weather" -> reply(exchange, JSON, weather(nearest(query), base).toString())
            path == "/content" -> reply(exchange, JSON, content(query["page"], base).toString())
            path == "/locations" -> reply(exchange, JSON, search(query["q"].orEmpty()).toString())
            path == "/alerts" -> reply(exchange, JSON, nearest(query).getJSONArray("alerts").toString())
            path.startsWith("/video/") -> reply(exchange, "application/smil+xml", smil(city(id), base))
            path.startsWith("/captions/") -> reply(exchange, "text/vtt", city(id).let {
                "WEBVTT\n\n00:00:00.000 --> 00:00:10.000\n${it["name"]}: ${it["condition"]}, ${it["temp"]}°F\n"
            })
            path.startsWith("/pages/") -> reply(exchange, "text/html", page(path.contains("/closings/"), city(id)))
            path.startsWith("/images/") -> reply(exchange, "image/png", image(id))
            else -> reply(exchange, "text/plain", "Not found", 404)
        }
    } catch (e: NoSuchElementException) {
        reply(exchange, "text/plain", "Not found", 404)
    } catch (e: Exception) {
        reply(exchange, "text/plain", "Bad request: $e", 400)
    } finally {
        exchange.close()
    }

    private fun reply(exchange: HttpExchange, type: String, body: Any, status: Int = 200) {
        val bytes = if (body is ByteArray) body else body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", if (type.startsWith("image")) type else "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun city(id: String) = cities.first { it.getString("id") == id }

    private fun nearest(query: Map<String, String>): JSONObject {
        val lat = query["lat"]!!.toDouble()
        val lon = query["lon"]!!.toDouble()
        val scale = cos(lat * PI / 180)
        return cities.minBy { c ->
            val dLat = c.getDouble("lat") - lat
            val dLon = (c.getDouble("lon") - lon) * scale
            dLat * dLat + dLon * dLon
        }
    }

    private fun search(query: String) = JSONArray(if (query.isBlank()) emptyList() else cities.filter {
        it.getString("name").contains(query.trim(), true) || it.getString("zip").startsWith(query.trim())
    }.map { JSONObject().put("key", it["id"]).put("name", it["name"]).put("lat", it["lat"]).put("lon", it["lon"]).put("zip", it["zip"]) })

    /** A reading of the city's values at the given temperature and condition. */
    private fun reading(c: JSONObject, temp: Int, condition: String): JSONObject {
        val wind = c.getInt("windSpeed")
        val precip = c.getInt("precip")
        return JSONObject().put("temperature", temp).put("condition", condition)
            .put("feelsLike", "${temp - wind / 5 + (c.getInt("humidity") - 50) / 10}")
            .put("humidity", "${c["humidity"]}").put("pressure", c.getString("pressure"))
            .put("visibility", "${c["visibility"]}").put("visibilityMiles", "${c["visibility"]}")
            .put("windDirection", c.getString("wind")).put("windSpeed", wind).put("windGust", "${c["gust"]}")
            .put("gust", "${c["gust"]}").put("precipChance", precip)
            .put("precipAmount", "%.2f".format(Locale.US, precip * precip / 10000.0))
            .put("uvIndex", "${c["uv"]}").put("sunrise", c.getString("sunrise")).put("sunset", c.getString("sunset"))
    }

    private fun weather(c: JSONObject, base: String): JSONObject {
        val high = c.getInt("high")
        val low = c.getInt("low")
        val id = c.getString("id")
        val time = Calendar.getInstance().apply { set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        val hourly = JSONArray()
        repeat(12) {
            val hour = time.get(Calendar.HOUR_OF_DAY)
            // Coolest at 3 AM, warmest at 3 PM.
            val temp = low + ((high - low) * (1 - cos((hour - 3) * PI / 12)) / 2).roundToInt()
            val entry = reading(c, temp, c.getString("condition")).put("startTime", hourFormat.format(time.time))
            time.add(Calendar.HOUR_OF_DAY, 1)
            hourly.put(entry.put("endTime", hourFormat.format(time.time)))
        }
        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0) }
        val outlook = c.getJSONArray("outlook")
        val daily = JSONArray()
        for (i in 0 until 10) {
            val condition = if (i == 0) c.getString("condition") else outlook.getString(i % outlook.length())
            val shift = i * 5 % 7 - 3
            val hi = high + shift
            val lo = low + shift
            val wet = condition.contains("Rain") || condition.contains("Thunder")
            val moonrise = day.clone() as Calendar
            moonrise.add(Calendar.MINUTE, 18 * 60 + 50 * i)
            val moonset = moonrise.clone() as Calendar
            moonset.add(Calendar.MINUTE, 12 * 60 + 25)
            val part = { name: String -> JSONObject().put("name", name).put("precipChance", if (wet) 70 else c.getInt("precip"))
                .put("snowfall", if (lo <= 32 && wet) "1.0" else "0") }
            daily.put(reading(c, hi, condition).put("date", dateFormat.format(day.time))
                .put("summary", "$condition. High $hi°F, low $lo°F. Winds ${c["wind"]} at ${c["windSpeed"]} mph.")
                .put("highDay", "$hi").put("highNight", "${(hi + lo) / 2}").put("lowDay", "${(hi + lo) / 2}").put("lowNight", "$lo")
                .put("feelsLikeDay", "${hi - c.getInt("windSpeed") / 5}").put("feelsLikeNight", "${lo - c.getInt("windSpeed") / 5}")
                .put("cloudCover", "${if (wet) 90 else c.getInt("clouds")}").put("airQuality", c.getString("aqi"))
                .put("rainfall", if (wet) "0.40" else "0.00")
                .put("moonrise", hourFormat.format(moonrise.time)).put("moonset", hourFormat.format(moonset.time))
                .put("day", part("Day")).put("night", part("Night")))
            day.add(Calendar.DAY_OF_MONTH, 1)
        }
        return JSONObject().put("location", c.getString("name"))
            .put("current", reading(c, c.getInt("temp"), c.getString("condition")))
            .put("hourly", hourly).put("daily", daily)
            .put("links", JSONObject().put("primaryUrl", "$base/pages/alerts/$id.html").put("secondaryUrl", "$base/pages/closings/$id.html"))
            .put("alerts", JSONObject().put("counts", JSONObject().put("count", c.getJSONArray("alerts").length()))
                .put("schoolClosing", JSONObject().put("count", c.getInt("closings"))))
    }

    /** One page per city, in list order: the city's gallery and forecast video; no key is the first page. */
    private fun content(pageKey: String?, base: String): JSONObject {
        val index = if (pageKey == null) 0 else cities.indexOf(city(pageKey))
        val c = cities[index]
        val id = c.getString("id")
        val gallery = JSONObject().put("type", "gallery").put("title", "${c["name"]} in pictures")
            .put("imageUrl", "$base/images/$id.png")
        val video = JSONObject().put("type", "video").put("id", "$id-forecast")
            .put("title", "${c["name"]} forecast: ${c["condition"]}")
            .put("smilUrl", "$base/video/$id.smil").put("thumbnailUrl", "$base/images/$id-video.png")
            .put("duration", 60 + 15 * index).put("kind", JSONObject().put("name", "forecast"))
            .put("tags", JSONArray(listOf("weather", c.getString("condition")))).put("sections", JSONArray(listOf("weather")))
            .put("metadata", JSONObject().put("city", c.getString("name")).put("zip", c.getString("zip")))
        return JSONObject().put("items", JSONObject().put("list", JSONArray(listOf(gallery, video)))
            .put("nextPageKey", cities.getOrNull(index + 1)?.getString("id") ?: JSONObject.NULL))
    }

    private fun smil(c: JSONObject, base: String) = """<?xml version="1.0" encoding="UTF-8"?>
        |<smil><head><meta name="title" content="${c["name"]} forecast"/></head><body><par>
        |<video src="$base/media/${c["id"]}/index.m3u8" title="${c["name"]} forecast"/>
        |<textstream src="$base/captions/${c["id"]}.vtt" type="text/vtt" systemLanguage="en"/>
        |</par></body></smil>
        |""".trimMargin()

    private fun page(closings: Boolean, c: JSONObject): String {
        val body = if (closings) "<p>${c["closings"]} school closings in ${c["name"]}.</p>"
        else c.getJSONArray("alerts").let { a ->
            (0 until a.length()).map { a.getJSONObject(it) }.joinToString("") {
                "<h2>${it["title"]}</h2><p>${it["description"]}</p>"
            }.ifEmpty { "<p>No active alerts.</p>" }
        }
        val title = (if (closings) "School closings: " else "Weather alerts: ") + c.getString("name")
        return "<!DOCTYPE html><html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>"
    }

    /** A plain 64x64 square in a colour of the name: placeholder art for the gallery, thumbnails and brand images. */
    private fun image(name: String): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = if (name == "brand_dark") Color(0xE3F2FD) else Color(0x1565C0 + (name.hashCode() and 0x3F3F3F))
        graphics.fillRect(0, 0, 64, 64)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private const val JSON = "application/json"
}
