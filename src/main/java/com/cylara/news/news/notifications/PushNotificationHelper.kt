package com.cylara.news.news.notifications

/**
 * The device's registration with a push service.
 */
interface PushNotificationHelper {
    fun getChannelTags(): List<String>

    fun getNamedUserId(): String

    fun getChannelId(): String
}
