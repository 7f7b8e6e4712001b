// Stand-in for MapLibre's OnMapReadyCallback, because MapLibre's native map renderer cannot run here.
package org.maplibre.android.maps

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}
