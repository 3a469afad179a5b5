/*
 * Defines the Room database that holds the config table of locations, kept as one process-wide
 * instance that init creates and getInstance returns. Room opens the database file lazily, on the
 * first query made through a DAO.
 */
package com.cylara.news.data.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.cylara.news.data.room.dao.LocationDao
import com.cylara.news.data.room.model.ConfigEntity

/**
 * Version 1 with no migrations, so any change to ConfigEntity's schema needs a version bump and a
 * migration.
 */
@Database(entities = [ConfigEntity::class], version = 1, exportSchema = false)
abstract class NbcRoomDatabase : RoomDatabase() {
    abstract fun locationDao(): LocationDao

    companion object {
        /**
         * Volatile so that an instance set by init on the main thread is seen by other threads.
         */
        @Volatile
        private var instance: NbcRoomDatabase? = null

        /** Opened by the application when it starts; getInstance() before that throws. */
        fun init(context: Context): NbcRoomDatabase =
            Room.databaseBuilder(context.applicationContext ?: context, NbcRoomDatabase::class.java, "nbc.db")
                .build().also { instance = it }

        fun getInstance(): NbcRoomDatabase = checkNotNull(instance) { "NbcRoomDatabase.init was not called" }
    }
}
