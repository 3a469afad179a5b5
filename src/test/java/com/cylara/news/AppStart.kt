package com.cylara.news

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start on its host (README: mvn -q test -Pstart, not part of the test run): the backend
 * stand-in, a device at Chicago, the launcher activity through onboarding to the weather screen. Prints
 * what the screen shows and, where Robolectric draws real pixels (NATIVE graphics), saves it as a PNG.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h731dp")
class AppStart {
    @Test
    fun start() {
        val activity = AppHarness.launchToForecast()
        val root = activity.window.decorView
        println("=== Weather screen ===")
        AppHarness.shownTexts(root, onScreen = true).forEach { println(it) }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/weather-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== Screen saved to ${png.absolutePath} ===")
        } else {
            println("=== No PNG: Robolectric's NATIVE graphics has no native library for this machine ===")
        }
    }
}
