// Stand-in for the OneTrust headless consent SDK (no consent service here), written from the project's callers.
package com.onetrust.otpublishers.headless.Public

import android.content.Context

class OTPublishersHeadlessSDK(context: Context) {
    /** 1 given, 0 not given, -1 not set: no consent is ever collected here. */
    fun getConsentStatusForGroupId(groupId: String): Int = -1
}
