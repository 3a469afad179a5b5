// Stand-in for the Airship push SDK (no push service here), written from the project's callers.
package com.urbanairship

import android.app.Application
import java.util.UUID

class UAirship private constructor() {
    val channel = AirshipChannel()
    val namedUser = NamedUser()

    companion object {
        @Volatile
        private var instance: UAirship? = null

        @JvmStatic
        fun takeOff(application: Application) {
            if (instance == null) instance = UAirship()
        }

        @JvmStatic
        fun shared(): UAirship = checkNotNull(instance) { "takeOff must be called first" }
    }
}

/** The device's channel: an id made at take-off and the tags set on it. */
class AirshipChannel {
    val id: String? = UUID.randomUUID().toString()
    private val tagSet = LinkedHashSet<String>()

    val tags: Set<String>
        get() = synchronized(tagSet) { tagSet.toSet() }

    fun editTags() = TagEditor(this)

    internal fun addTags(added: Set<String>) = synchronized(tagSet) { tagSet.addAll(added) }
}

class TagEditor internal constructor(private val channel: AirshipChannel) {
    private val toAdd = LinkedHashSet<String>()

    fun addTags(tags: Set<String>): TagEditor {
        toAdd.addAll(tags)
        return this
    }

    fun apply() {
        channel.addTags(toAdd)
    }
}

class NamedUser {
    @Volatile
    var id: String? = null
}
