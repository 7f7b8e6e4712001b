// Stand-in for MapLibre's marker annotations (Icon, IconFactory, Marker, MarkerOptions), because MapLibre's native map renderer cannot run here.
package org.maplibre.android.annotations

import android.content.Context
import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLng

class Icon internal constructor(val bitmap: Bitmap)

class IconFactory private constructor() {
    fun fromBitmap(bitmap: Bitmap): Icon = Icon(bitmap)

    companion object {
        private val instance = IconFactory()

        @JvmStatic
        fun getInstance(context: Context): IconFactory = instance
    }
}

class Marker internal constructor(val id: Long, val position: LatLng, val icon: Icon?)

class MarkerOptions {
    internal var point: LatLng? = null
    internal var image: Icon? = null

    fun position(position: LatLng): MarkerOptions = apply { point = position }
    fun icon(icon: Icon): MarkerOptions = apply { image = icon }
}
