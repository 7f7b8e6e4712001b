// Stand-in for MapLibre's camera classes (CameraPosition, CameraUpdate, CameraUpdateFactory), because MapLibre's native map renderer cannot run here.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * This stub keeps only target and zoom, while MapLibre's CameraPosition also carries bearing and
 * tilt.
 */
class CameraPosition private constructor(val target: LatLng, val zoom: Double) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0.0

        fun target(target: LatLng): Builder = apply { this.target = target }
        fun zoom(zoom: Double): Builder = apply { this.zoom = zoom }
        fun build(): CameraPosition = CameraPosition(target, zoom)
    }
}

class CameraUpdate internal constructor(private val change: (CameraPosition) -> CameraPosition) {
    internal fun applyTo(position: CameraPosition): CameraPosition = change(position)
}

object CameraUpdateFactory {
    private const val MIN_ZOOM = 0.0
    private const val MAX_ZOOM = 22.0

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double): CameraUpdate =
        CameraUpdate { CameraPosition.Builder().target(latLng).zoom(zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)).build() }

    @JvmStatic
    fun zoomIn(): CameraUpdate = zoomBy(1.0)

    @JvmStatic
    fun zoomOut(): CameraUpdate = zoomBy(-1.0)

    private fun zoomBy(step: Double) =
        CameraUpdate { CameraPosition.Builder().target(it.target).zoom((it.zoom + step).coerceIn(MIN_ZOOM, MAX_ZOOM)).build() }
}
