// Stand-in for MapLibre's MapView, because MapLibre's native map renderer cannot run here: a plain view that turns taps into map points.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

/**
 * The options are ignored, so textureMode changes nothing here.
 */
class MapView(context: Context, options: MapLibreMapOptions) : FrameLayout(context) {
    fun interface OnDidFailLoadingMapListener {
        fun onDidFailLoadingMap(errorMessage: String)
    }

    fun interface OnDidFinishLoadingMapListener {
        fun onDidFinishLoadingMap()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val failListeners = mutableListOf<OnDidFailLoadingMapListener>()
    private val finishListeners = mutableListOf<OnDidFinishLoadingMapListener>()
    private val map = MapLibreMap(this)
    private var destroyed = false
    private var pressed = false
    private var downX = 0f
    private var downY = 0f

    init { setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9)) }

    /**
     * These lifecycle calls do nothing in this stub, while MapLibre's MapView needs them to run
     * its renderer.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}

    fun onDestroy() {
        destroyed = true
        failListeners.clear(); finishListeners.clear()
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun addOnDidFailLoadingMapListener(listener: OnDidFailLoadingMapListener) { failListeners += listener }

    fun addOnDidFinishLoadingMapListener(listener: OnDidFinishLoadingMapListener) { finishListeners += listener }

    fun getMapAsync(callback: OnMapReadyCallback) { postAlive { callback.onMapReady(map) } }

    internal fun styleLoaded(style: Style, callback: Style.OnStyleLoaded) = postAlive {
        callback.onStyleLoaded(style)
        finishListeners.toList().forEach { it.onDidFinishLoadingMap() }
    }

    internal fun styleFailed(message: String) = postAlive { failListeners.toList().forEach { it.onDidFailLoadingMap(message) } }

    private fun postAlive(block: () -> Unit) {
        if (!destroyed) mainHandler.post { if (!destroyed) block() }
    }

    // Called after any OnTouchListener set on the view has declined the event.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a tap is recognised, so drags and pinches leave the camera where it is, unlike
        // MapLibre, where they pan and zoom it.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { pressed = true; downX = event.x; downY = event.y }
            MotionEvent.ACTION_UP -> {
                val tap = pressed && hypot(event.x - downX, event.y - downY) <= ViewConfiguration.get(context).scaledTouchSlop
                pressed = false
                if (tap && !destroyed) map.tap(event.x, event.y)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> pressed = false
        }
        return true
    }
}
