/*
 * Provides the app-wide Hilt bindings: PreferenceStorage resolves to the SharedPreferenceStorage
 * singleton, LocationUpdateUtils is built once for the application context, and LocationDao comes
 * from the database that HomeApp opens.
 */
package com.cylara.news.di

import android.content.Context
import com.cylara.news.core.PreferenceStorage
import com.cylara.news.core.SharedPreferenceStorage
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.weather.LocationUpdateUtils
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /**
     * Unscoped, but it returns the singleton storage, so all callers share one instance.
     */
    @Provides
    fun preferenceStorage(storage: SharedPreferenceStorage): PreferenceStorage = storage

    @Provides
    @Singleton
    fun locationUpdateUtils(@ApplicationContext context: Context): LocationUpdateUtils = LocationUpdateUtils(context)

    /**
     * Unscoped, so each injection calls getInstance, which throws if it runs before
     * HomeApp.attachBaseContext has called init.
     */
    @Provides
    fun locationDao(): LocationDao = NbcRoomDatabase.getInstance().locationDao()
}
