// Stand-in for MapLibre's UiSettings, because MapLibre's native map renderer cannot run here.
package org.maplibre.android.maps

class UiSettings internal constructor() {
    var isLogoEnabled = true
    private var attributionGravity = 0
    private var attributionMargins = intArrayOf(0, 0, 0, 0)

    fun setAttributionGravity(gravity: Int) { attributionGravity = gravity }

    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) { attributionMargins = intArrayOf(left, top, right, bottom) }
}
