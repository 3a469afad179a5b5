// Stand-in for Firebase In-App Messaging (no messaging service here), written from the project's callers.
package com.google.firebase.inappmessaging

class FirebaseInAppMessaging private constructor() {
    @Volatile
    var isAutomaticDataCollectionEnabled = false

    companion object {
        private val instance = FirebaseInAppMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
