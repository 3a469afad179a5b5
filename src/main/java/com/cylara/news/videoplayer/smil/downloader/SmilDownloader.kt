package com.cylara.news.videoplayer.smil.downloader

import android.util.Xml
import com.cylara.news.videoplayer.smil.SmilCaption
import com.cylara.news.videoplayer.smil.SmilDocument
import com.cylara.news.videoplayer.smil.SmilVideo
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.xmlpull.v1.XmlPullParser
import timber.log.Timber

/**
 * Fetches a SMIL document on a background thread. The first `video` element gives the stream and the
 * first `textstream` element the caption (src, type, systemLanguage or lang).
 */
class SmilDownloader {

    /** onResult runs on the download thread, with null when the request or the parsing fails. */
    fun download(url: String, onResult: (SmilDocument?) -> Unit) {
        Thread {
            val document = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.inputStream.use { parse(it) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                Timber.e(e)
                null
            }
            onResult(document)
        }.start()
    }

    fun parse(input: InputStream): SmilDocument {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)
        var video: SmilVideo? = null
        var caption: SmilCaption? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            fun attr(name: String): String? = parser.getAttributeValue(null, name)
            when (parser.name) {
                "video" -> if (video == null) video = SmilVideo(attr("src"))
                "textstream" -> if (caption == null) {
                    caption = SmilCaption(attr("src"), attr("type"), attr("systemLanguage") ?: attr("lang"))
                }
            }
        }
        return SmilDocument(video, caption)
    }
}
