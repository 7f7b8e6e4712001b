// Stand-in for MapLibre's MapLibreMap, because MapLibre's native map renderer cannot run here: keeps camera, markers and listeners, projects with Web Mercator.
package org.maplibre.android.maps

import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    var cameraPosition: CameraPosition = CameraPosition.Builder().build()
    val uiSettings = UiSettings()
    private val clickListeners = mutableListOf<OnMapClickListener>()
    private var markerListener: OnMarkerClickListener? = null
    private val markers = mutableListOf<Marker>()
    private var nextMarkerId = 0L
    private var style: Style? = null

    fun addOnMapClickListener(listener: OnMapClickListener) { clickListeners += listener }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener) { markerListener = listener }

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        // The URI is never fetched and only a blank one fails, whereas MapLibre loads and parses
        // the style and reports network or parse errors.
        if (builder.uri.isBlank()) { view.styleFailed("Style URI is empty"); return }
        val loaded = Style(builder.uri)
        style = loaded
        view.styleLoaded(loaded, callback)
    }

    /**
     * The change applies at once with no animation, unlike MapLibre, which moves the camera over a
     * duration.
     */
    fun animateCamera(update: CameraUpdate) { cameraPosition = update.applyTo(cameraPosition) }

    fun clear() { markers.clear() }

    fun addMarker(options: MarkerOptions): Marker {
        val position = requireNotNull(options.point) { "Marker position is not set" }
        return Marker(nextMarkerId++, position, options.image).also { markers += it }
    }

    internal fun tap(x: Float, y: Float) {
        val radius = 24 * view.resources.displayMetrics.density
        val hit = markers.map { it to screenOf(it.position).let { (mx, my) -> hypot(mx - x, my - y) } }
            .filter { it.second <= radius }.minByOrNull { it.second }?.first
        if (hit != null && markerListener?.onMarkerClick(hit) == true) return
        val point = pointAt(x, y)
        for (listener in clickListeners.toList()) if (listener.onMapClick(point)) return
    }

    // Web Mercator: 256 px tiles scaled by 2^zoom; the view centre shows the camera target.
    private fun worldSize() = 256.0 * 2.0.pow(cameraPosition.zoom)

    private fun project(p: LatLng): Pair<Double, Double> {
        val size = worldSize()
        val lat = Math.toRadians(p.latitude.coerceIn(-MAX_LAT, MAX_LAT))
        return (p.longitude + 180) / 360 * size to (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * size
    }

    private fun screenOf(p: LatLng): Pair<Double, Double> {
        val (cx, cy) = project(cameraPosition.target)
        val (px, py) = project(p)
        return px - cx + view.width / 2.0 to py - cy + view.height / 2.0
    }

    private fun pointAt(x: Float, y: Float): LatLng {
        val size = worldSize()
        val (cx, cy) = project(cameraPosition.target)
        val wx = cx + x - view.width / 2.0
        val wy = (cy + y - view.height / 2.0).coerceIn(0.0, size)
        val lng = ((wx / size * 360) % 360 + 360) % 360 - 180
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * wy / size)))), lng)
    }

    private companion object {
        const val MAX_LAT = 85.05112878
    }
}
