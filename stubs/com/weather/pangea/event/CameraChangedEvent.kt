// Stand-in for Pangea (ships with the WSI map SDK), written from the project's callers.
package com.weather.pangea.event

/** Posted on the map's event bus when a camera move ends. */
class CameraChangedEvent
