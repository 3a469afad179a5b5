package com.cylara.news.data.room.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A weather location: the device's current location, the station's market location, a location the
 * user added, or an unsaved search result. position orders the saved list.
 */
@Entity(tableName = "config")
data class ConfigEntity(
    @PrimaryKey val locationKey: String,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val zipCode: String? = null,
    val type: Int = TYPE_USER,
    val isSelected: Boolean = false,
    val alertsEnabled: Boolean = false,
    val position: Int = 0,
) {
    /** Only locations the user added may be deleted. */
    fun isDeletable(): Boolean = type == TYPE_USER

    companion object {
        const val TYPE_CURRENT = 0
        const val TYPE_MARKET = 1
        const val TYPE_USER = 2
        const val TYPE_UNSAVED = 3
        const val CURRENT_LOCATION_KEY = "current"
    }
}

fun ConfigEntity.isCurrentLocation(): Boolean = type == ConfigEntity.TYPE_CURRENT

fun ConfigEntity.isMarketLocation(): Boolean = type == ConfigEntity.TYPE_MARKET

fun ConfigEntity.isUnsaved(): Boolean = type == ConfigEntity.TYPE_UNSAVED
