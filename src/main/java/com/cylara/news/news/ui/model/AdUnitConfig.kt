/*
 * Describes an ad request: unit path and size, where the expanded size defaults to the base size
 * and the targeting strings default to empty.
 */
package com.cylara.news.news.ui.model

data class AdUnitConfig(
    val adUnitPath: String,
    val width: Int,
    val height: Int,
    val expandedWidth: Int = width,
    val expandedHeight: Int = height,
    val section: String = "",
    val subSection: String = "",
    val excludedCategory: String = "",
    val sponsor: String = "",
    val content: String = "",
    val tags: String = "",
)
