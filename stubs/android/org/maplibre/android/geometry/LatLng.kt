// Stand-in for MapLibre's LatLng, because MapLibre's native map renderer cannot run here.
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)
