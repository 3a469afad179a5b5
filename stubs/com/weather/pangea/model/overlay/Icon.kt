// Stand-in for Pangea (ships with the WSI map SDK), written from the project's callers.
package com.weather.pangea.model.overlay

import android.graphics.drawable.Drawable

enum class Anchor { CENTER }

class Icon(val drawable: Drawable, val anchor: Anchor)

class IconBuilder(private val drawable: Drawable) {
    private var anchor = Anchor.CENTER

    fun setAnchor(anchor: Anchor): IconBuilder = apply { this.anchor = anchor }

    fun build() = Icon(drawable, anchor)
}
