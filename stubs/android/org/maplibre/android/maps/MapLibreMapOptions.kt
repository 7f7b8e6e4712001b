// Stand-in for MapLibre's MapLibreMapOptions, because MapLibre's native map renderer cannot run here.
package org.maplibre.android.maps

import android.content.Context

class MapLibreMapOptions private constructor() {
    private var textureMode = false

    fun textureMode(textureMode: Boolean): MapLibreMapOptions = apply { this.textureMode = textureMode }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context): MapLibreMapOptions = MapLibreMapOptions()
    }
}
