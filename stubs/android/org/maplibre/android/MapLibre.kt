// Stand-in for MapLibre's MapLibre entry point, because MapLibre's native map renderer cannot run here.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(private val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre = instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
