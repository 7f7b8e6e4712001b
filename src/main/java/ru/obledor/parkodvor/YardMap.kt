/*
 * Shows a MapLibre map in Compose centred on a given point, with an anchor pin, pins for a list of
 * JSON listings, zoom and my-location buttons, and loading or failure overlays. One MapView is
 * created once and kept, while style loading, camera moves, marker redraws and lifecycle
 * forwarding each run in their own effect, keyed on the state it depends on. A finished style load
 * stores the map in shared state and bumps a revision counter, and the camera and marker effects
 * wait on that. Taps reach the newest callbacks through updated-state holders. The location button
 * asks for permission if needed, then uses locateOnce to get one fix, which is drawn as a pin and
 * reported through onPoint.
 */
package ru.obledor.parkodvor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NearMe
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.Icon as MapIcon
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style

/**
 * The view keeps lat, lng and panelInset from the first composition for its starting camera and
 * attribution margin; later lat or lng changes only move the camera through the effect below. A
 * non-null onPoint also changes the anchor pin's symbol and makes map taps consumed.
 */
@Composable
fun YardMap(
    lat: Double,
    lng: Double,
    items: List<JSONObject> = emptyList(),
    modifier: Modifier = Modifier,
    onListingClick: ((JSONObject) -> Unit)? = null,
    panelInset: Boolean = false,
    showAnchor: Boolean = true,
    onPoint: ((Double, Double) -> Unit)? = null,
) {
    val ctx = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Listeners registered once inside remember read these holders, so they call the newest
    // callbacks rather than those from the first composition.
    val onPointState = rememberUpdatedState(onPoint)
    val onListingClickState = rememberUpdatedState(onListingClick)
    val map = remember { mutableStateOf<MapLibreMap?>(null) }
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    // The retry button increments this, and as a key of the style effect it forces a fresh style
    // load.
    val loadToken = remember { mutableIntStateOf(0) }
    // Bumped after every style load so the marker effect reruns even when map.value is the same
    // object as before.
    val styleRevision = remember { mutableIntStateOf(0) }
    val locating = remember { mutableStateOf(false) }
    val myPoint = remember { mutableStateOf<LatLng?>(null) }
    // Maps marker ids from the latest marker pass to their listing; the anchor and my-location
    // pins are never entered, so tapping them calls nothing.
    val markerIds = remember { LinkedHashMap<Long, JSONObject>() }
    // Backgrounds with luminance below 0.4 get the dark style; a theme change alters styleUrl and
    // so reloads the style.
    val darkMap = MaterialTheme.colorScheme.background.luminance() < .4
    val serverRoot = "https://yard-maps.example".trimEnd('/')
    val styleUrl = "$serverRoot/tiles/mobile-style.json?theme=${if (darkMap) "dark" else "light"}&v=3"
    val view = remember {
        MapLibre.getInstance(ctx)
        MapView(ctx, MapLibreMapOptions.createFromAttributes(ctx).textureMode(true)).apply {
            // The view needs onCreate before use; start, resume, pause, stop and destroy follow in
            // the DisposableEffect below.
            onCreate(Bundle())
            // Keep parent scroll containers from stealing map gestures.
            setOnTouchListener { view, event ->
                view.parent?.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP && event.action != MotionEvent.ACTION_CANCEL)
                // Returning false leaves the event to the map itself; the parent is only told not
                // to intercept until the finger lifts or the gesture is cancelled.
                false
            }
            addOnDidFailLoadingMapListener {
                failed.value = true
                loading.value = false
            }
            // A successful load clears both flags, which hides both overlays.
            addOnDidFinishLoadingMapListener {
                loading.value = false
                failed.value = false
            }
            getMapAsync { m ->
                val basePoint = LatLng(lat, lng)
                m.cameraPosition = CameraPosition.Builder().target(basePoint).zoom(16.8).build()
                m.uiSettings.isLogoEnabled = false
                m.uiSettings.setAttributionGravity(Gravity.TOP or Gravity.START)
                // The top margin is 140 dp with panelInset or 10 dp otherwise, turned into pixels:
                // at density 3 that is 420 or 30 px. The left margin of 12 is passed as is.
                val topPadPx = ((if (panelInset) 140 else 10) * ctx.resources.displayMetrics.density).toInt()
                m.uiSettings.setAttributionMargins(12, topPadPx, 0, 0)
                // Returns true, consuming the tap, only when an onPoint callback is set.
                m.addOnMapClickListener { point ->
                    onPointState.value?.invoke(point.latitude, point.longitude)
                    onPointState.value != null
                }
                // Every marker tap is consumed; only listing markers found in markerIds reach
                // onListingClick.
                m.setOnMarkerClickListener { marker ->
                    markerIds[marker.id]?.let { onListingClickState.value?.invoke(it) }
                    true
                }
            }
        }
    }
    // Reruns on a new style URL or a retry; restarting cancels the previous run, including its
    // pending timeout.
    LaunchedEffect(styleUrl, loadToken.intValue) {
        loading.value = true
        failed.value = false
        // map.value is set only once a style has loaded, so the camera and marker effects do
        // nothing before that.
        view.getMapAsync { m -> m.setStyle(Style.Builder().fromUri(styleUrl)) { map.value = m; styleRevision.intValue += 1 } }
        // A style still loading after the timeout counts as failed.
        delay(18000)
        if (loading.value) {
            failed.value = true
            loading.value = false
        }
    }
    // Keeps the current zoom unless it is below 16: zoom 14 animates to 16, zoom 18 stays 18. Runs
    // when the map first becomes available and whenever lat or lng changes.
    LaunchedEffect(map.value, lat, lng) {
        map.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), maxOf(map.value!!.cameraPosition.zoom, 16.0)))
    }
    DisposableEffect(view, lifecycle) {
        // Starts and resumes the view to match the state the lifecycle is already in when the
        // effect runs.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStart()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view.onStart()
                Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause()
                Lifecycle.Event.ON_STOP -> view.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // The observer is removed first so no later event reaches the view; it is then paused and
        // stopped as the current state requires, in that order, before being destroyed.
        onDispose {
            lifecycle.removeObserver(observer)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onPause()
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) view.onStop()
            view.onDestroy()
        }
    }
    // The items key is a string of id:lat:lng per item, such as "5:55.7:37.6, 8:55.8:37.5", so
    // editing another field of a listing does not redraw pins, while a moved, added or removed
    // listing does.
    LaunchedEffect(map.value, styleRevision.intValue, lat, lng, items.joinToString { "${it.optLong("id")}:${it.optDouble("lat")}:${it.optDouble("lng")}" }, myPoint.value, showAnchor) {
        val m = map.value ?: return@LaunchedEffect
        // Markers and the id map are cleared together, so no id from an earlier pass still points
        // to a listing.
        m.clear(); markerIds.clear()
        if (showAnchor) m.addMarker(MarkerOptions().position(LatLng(lat, lng)).icon(mapPin(ctx, if (onPoint != null) "•" else "Д", 0xFF6940D5.toInt())))
        // optDouble gives NaN for a missing or non-numeric field, and isFinite drops such items
        // instead of placing them.
        items.filter { it.optDouble("lat").isFinite() && it.optDouble("lng").isFinite() }.forEach { o ->
            val offer = o.text("kind") == "offer"
            val marker = m.addMarker(MarkerOptions().position(LatLng(o.optDouble("lat"), o.optDouble("lng"))).icon(mapPin(ctx, if (offer) "P" else "?", if (offer) 0xFF2879ED.toInt() else 0xFF7563DD.toInt())))
            markerIds[marker.id] = o
        }
        myPoint.value?.let { m.addMarker(MarkerOptions().position(it).icon(mapPin(ctx, "•", 0xFF2879ED.toInt()))) }
    }
    // Locating starts if at least one of the two requested permissions was granted; if both are
    // denied nothing happens.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) locate(ctx, locating, myPoint, map, onPointState)
    }
    Box(modifier) {
        // The factory returns the remembered view, so recomposition reuses the one MapView.
        AndroidView(factory = { view }, modifier = Modifier.fillMaxSize())
        if (loading.value) Surface(Modifier.align(Alignment.TopCenter).padding(top = if (panelInset) 90.dp else 12.dp), shape = RoundedCornerShape(18.dp), shadowElevation = 4.dp) { Text("Загрузка карты...", Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) }
        if (failed.value) Surface(Modifier.align(Alignment.TopCenter).padding(top = if (panelInset) 90.dp else 12.dp), shape = RoundedCornerShape(18.dp), shadowElevation = 4.dp) {
            // Retry only bumps loadToken; the style effect resets the flags and loads again.
            TextButton(onClick = { loadToken.intValue += 1 }) { Text("Карта не загрузилась. Повторить") }
        }
        Column(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 14.dp).offset(y = if (panelInset) (-30).dp else 0.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 5.dp) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    IconButton(onClick = { map.value?.animateCamera(CameraUpdateFactory.zoomIn()) }, modifier = Modifier.size(48.dp)) { Text("+", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                    HorizontalDivider(modifier = Modifier.width(26.dp).align(Alignment.CenterHorizontally), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = .4f))
                    IconButton(onClick = { map.value?.animateCamera(CameraUpdateFactory.zoomOut()) }, modifier = Modifier.size(48.dp)) { Text("−", fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                }
            }
            Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surface, shadowElevation = 5.dp) {
                IconButton(
                    onClick = {
                        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            permission.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
                        } else locate(ctx, locating, myPoint, map, onPointState)
                    },
                    modifier = Modifier.size(52.dp),
                    enabled = !locating.value,
                ) { if (locating.value) CircularProgressIndicator(Modifier.size(23.dp), strokeWidth = 2.dp) else Icon(Icons.Default.NearMe, "Моё местоположение", tint = MaterialTheme.colorScheme.onSurface) }
            }
        }
    }
}

/**
 * The locating flag shows the spinner and disables the button until locateOnce answers. A fix is
 * stored in myPoint, which reruns the marker effect to add a dot; the camera then zooms to 17 and
 * the point goes to onPoint. With no fix a short toast is shown.
 */
private fun locate(ctx: Context, locating: MutableState<Boolean>, myPoint: MutableState<LatLng?>, map: MutableState<MapLibreMap?>, onPointState: State<((Double, Double) -> Unit)?>) {
    locating.value = true
    locateOnce(ctx) { location ->
        locating.value = false
        if (location == null) Toast.makeText(ctx, "Не удалось определить место. Проверьте геолокацию телефона.", Toast.LENGTH_SHORT).show()
        else {
            myPoint.value = LatLng(location.latitude, location.longitude)
            map.value?.animateCamera(CameraUpdateFactory.newLatLngZoom(myPoint.value!!, 17.0))
            onPointState.value?.invoke(location.latitude, location.longitude)
        }
    }
}

/**
 * The bitmap is 36 by 42 dp in pixels, and the canvas is scaled by density so the coordinates
 * below are in dp: at density 2 the bitmap is 72 by 84 px.
 */
private fun mapPin(context: Context, text: String, color: Int): MapIcon {
    val d = context.resources.displayMetrics.density
    val bmp = Bitmap.createBitmap((36 * d).toInt(), (42 * d).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp); canvas.scale(d, d)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The faint circle sits 2 dp below the white one of radius 17, and the coloured disk of radius
    // 14 leaves a 3 dp white rim.
    paint.color = Color.argb(30, 0, 0, 0); canvas.drawCircle(18f, 20f, 17f, paint)
    paint.color = Color.WHITE; canvas.drawCircle(18f, 18f, 17f, paint)
    paint.color = color; canvas.drawCircle(18f, 18f, 14f, paint)
    // A triangle in the pin colour runs from y 29 down to a tip at y 40, below the disk.
    val path = Path(); path.moveTo(12f, 29f); path.lineTo(18f, 40f); path.lineTo(24f, 29f); path.close(); canvas.drawPath(path, paint)
    paint.color = Color.WHITE; paint.textSize = 17f; paint.typeface = Typeface.create("sans-serif", Typeface.BOLD); paint.textAlign = Paint.Align.CENTER
    // Centred text with its baseline at y 24 falls inside the disk.
    canvas.drawText(text, 18f, 24f, paint)
    return IconFactory.getInstance(context).fromBitmap(bmp)
}

/**
 * Reports one location or null through result, at most once. A fresh cached fix is used first;
 * otherwise updates are requested from the enabled GPS and network providers, and the first fix
 * within 200 m wins, with a 15 s timeout giving null. The update and timeout paths call result on
 * the main looper.
 */
fun locateOnce(context: Context, result: (Location?) -> Unit) {
    if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { result(null); return }
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val handler = Handler(Looper.getMainLooper())
    var done = false
    lateinit var listener: LocationListener
    // The done flag makes finish run once, so later fixes or the timeout do nothing after a
    // result; each real finish also removes the listener's updates.
    fun finish(value: Location?) { if (done) return; done = true; manager.removeUpdates(listener); result(value) }
    // The listener is assigned before any finish call can happen, since finish reads this lateinit
    // variable.
    listener = object : LocationListener {
        // Fixes less accurate than 200 m are ignored, and the lookup waits for a better one or the
        // timeout.
        override fun onLocationChanged(location: Location) { if (location.accuracy <= 200f) finish(location) }
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }
    try {
        val providers = manager.getProviders(true).filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
        if (providers.isEmpty()) { finish(null); return }
        // A cached fix counts only if its time is 0 to 120000 ms in the past and its accuracy is
        // within 200 m; among those the smallest accuracy wins, so 150 m and 40 m give 40 m. The
        // return leaves locateOnce without registering the listener.
        providers.mapNotNull { try { manager.getLastKnownLocation(it) } catch (_: SecurityException) { null } }
            .filter { System.currentTimeMillis() - it.time in 0..120000 && it.accuracy <= 200f }
            .minByOrNull { it.accuracy }
            ?.let { finish(it); return }
        var requested = false
        // Each provider is tried on its own, so a SecurityException on one still lets the other
        // register; updates come every 1000 ms with no minimum distance.
        providers.forEach { provider -> try { manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper()); requested = true } catch (_: SecurityException) {} }
        if (!requested) { finish(null); return }
        // The timeout stays posted after a success, and the done flag turns it into a no-op.
        handler.postDelayed({ finish(null) }, 15000)
    } catch (_: SecurityException) { finish(null) } catch (_: IllegalArgumentException) { finish(null) }
}
