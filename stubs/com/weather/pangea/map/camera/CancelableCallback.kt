// Stand-in for Pangea (ships with the WSI map SDK), written from the project's callers.
package com.weather.pangea.map.camera

interface CancelableCallback {
    fun onCancel()

    fun onFinish()
}
