package com.cylara.news.core.utils

import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children

/** Finds the text views a Toolbar made for its title and subtitle. */
object ToolbarUtils {
    fun getTitleTextView(toolbar: Toolbar): TextView? = findText(toolbar, toolbar.title)

    fun getSubtitleTextView(toolbar: Toolbar): TextView? = findText(toolbar, toolbar.subtitle)

    private fun findText(toolbar: Toolbar, text: CharSequence?): TextView? =
        toolbar.children.filterIsInstance<TextView>().firstOrNull { TextUtils.equals(it.text, text) }
}
