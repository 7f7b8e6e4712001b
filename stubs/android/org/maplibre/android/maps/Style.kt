// Stand-in for MapLibre's Style, because MapLibre's native map renderer cannot run here.
package org.maplibre.android.maps

class Style internal constructor(internal val uri: String) {
    class Builder {
        internal var uri = ""

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}
