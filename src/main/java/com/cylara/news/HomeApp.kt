/*
 * Sets up the application process: it opens the Room database in attachBaseContext, before
 * onCreate runs, and then in onCreate plants logging, configures the Fresco image pipeline and
 * starts the UAirship push library, in that order.
 */
package com.cylara.news

import android.app.Application
import android.content.Context
import com.cylara.news.data.room.NbcRoomDatabase
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType
import com.urbanairship.UAirship
import dagger.hilt.android.HiltAndroidApp
import timber.log.Timber

@HiltAndroidApp(Application::class)
class HomeApp : Hilt_HomeApp() {
    /** Before anything else: the manifest's receiver reads the database when it is constructed. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Must follow super so the base context is attached; init falls back to base itself when
        // it has no application context.
        NbcRoomDatabase.init(base)
    }

    override fun onCreate() {
        super.onCreate()
        // Plants the debug tree only when none is planted yet, so log lines are not written twice.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // Fresco without its native libraries: Java memory and transcoder.
        val imageConfig = ImagePipelineConfig.newBuilder(this)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .experiment().setNativeCodeDisabled(true)
            .build()
        // Must run before any Drawee view is inflated, because those views need the pipeline
        // configured here.
        Fresco.initialize(this, imageConfig, null, false)
        UAirship.takeOff(this)
    }
}
