/*
 * Implements PushNotificationHelper over the shared Airship instance by reading its channel tags,
 * named user id and channel id. On construction it adds the tags supplied by
 * PushNotificationTagsManager to the channel.
 */
package com.cylara.news.news.notifications.airship

import android.content.Context
import com.cylara.news.news.notifications.PushNotificationHelper
import com.cylara.news.news.notifications.PushNotificationTagsManager
import com.urbanairship.UAirship
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A [PushNotificationHelper] which uses Urban Airship
 *
 */
class UrbanAirshipPushNotificationHelper(
    context: Context,
    pushNotificationTagsManager: PushNotificationTagsManager
) : PushNotificationHelper {

    private val airship: UAirship = UAirship.shared()

    init {
        // This is fire-and-forget on an IO coroutine, so the constructor returns before the tags
        // are added.
        CoroutineScope(Dispatchers.IO).launch {
            syncTags(pushNotificationTagsManager.getTags())
        }
    }

    override fun getChannelTags(): List<String> {
        return airship.channel.tags.toList()
    }

    override fun getNamedUserId(): String {
        // Returns an empty string when no id is set.
        return airship.namedUser.id ?: ""
    }

    // Returns the Urban Airship channel Id
    override fun getChannelId(): String {
        return airship.channel.id ?: ""
    }

    private fun syncTags(tags: List<String>) {
        // Only adds tags; tags already on the channel are kept, and the set drops duplicates.
        airship.channel.editTags().addTags(tags.toSet()).apply()
    }
}
