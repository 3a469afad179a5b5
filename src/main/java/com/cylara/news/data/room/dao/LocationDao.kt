/*
 * Gives Room access to saved locations: a LiveData view and plain queries of the config table
 * ordered by position, row writes, and a transaction that stores the device's fix as the
 * current-location row.
 */
package com.cylara.news.data.room.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.cylara.news.data.room.model.ConfigEntity

/** Blocking calls: callers run them on Dispatchers.IO. */
@Dao
interface LocationDao {
    /**
     * Room runs this query off the main thread itself and posts a new list each time the config
     * table changes.
     */
    @Query("SELECT * FROM config ORDER BY position")
    fun locations(): LiveData<List<ConfigEntity>>

    @Query("SELECT * FROM config ORDER BY position")
    fun getAll(): List<ConfigEntity>

    /**
     * Returns at most one row, even if several rows share the type.
     */
    @Query("SELECT * FROM config WHERE type = :type LIMIT 1")
    fun findByType(type: Int): ConfigEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg locations: ConfigEntity)

    @Update
    fun update(vararg locations: ConfigEntity)

    @Delete
    fun delete(location: ConfigEntity)

    /**
     * Changes only rows of type 0 (TYPE_CURRENT); if there is no such row, nothing is written.
     */
    @Query("UPDATE config SET latitude = :latitude, longitude = :longitude WHERE type = 0")
    fun updateLatLong(latitude: Double, longitude: Double)

    /**
     * Stores a device fix as the current location row, first in the list. With isCurrent it also
     * becomes the selected location.
     */
    @Transaction
    fun saveLatLong(latitude: Double, longitude: Double, isCurrent: Boolean) {
        val existing = findByType(ConfigEntity.TYPE_CURRENT)
        // With isCurrent, every other selected row is cleared first, so exactly one row ends up
        // selected.
        if (isCurrent) {
            getAll().filter { it.isSelected }.forEach { update(it.copy(isSelected = false)) }
        }
        // REPLACE overwrites the row with the same key. Position -1 sorts this row before others:
        // with no current row yet, a new row with key "current" is inserted. It is selected if
        // isCurrent is true, and otherwise an existing row keeps its selection.
        insert(
            (existing ?: ConfigEntity(ConfigEntity.CURRENT_LOCATION_KEY, "", 0.0, 0.0, type = ConfigEntity.TYPE_CURRENT))
                .copy(latitude = latitude, longitude = longitude, position = -1, isSelected = isCurrent || existing?.isSelected == true),
        )
    }
}
