package com.cylara.news.core.other

import android.content.Context
import android.net.Uri
import com.cylara.news.home.R
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** Tells the app's own web pages (the site and the app's backend) from links that leave the app. */
class UrlHelper @Inject constructor(@ApplicationContext context: Context) {
    private val hosts = listOf(R.string.base_url, R.string.api_base_url)
        .mapNotNull { Uri.parse(context.getString(it)).host }

    fun isInternalUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        return (uri.scheme == "http" || uri.scheme == "https") && uri.host in hosts
    }
}
