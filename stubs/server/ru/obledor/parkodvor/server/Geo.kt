// Stand-in for Parkodvor's backend, which can't be had (used by the tests and the start command): the address book behind /api/geo/suggest and /api/geo/locate.
package ru.obledor.parkodvor.server

import java.io.File
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal class GeoAddress(val label: String, val lat: Double, val lng: Double) {
    val folded: String = foldText(label)
}

/** Lower case, and "ё" read as "е", so "березовая" finds "Берёзовая". */
internal fun foldText(text: String): String = text.lowercase(Locale.ROOT).replace('ё', 'е')

internal object Geo {
    private val separators = Regex("[\\s,;.]+")

    /** Reads label<TAB>lat<TAB>lng lines; blank lines and lines starting with '#' are skipped. */
    fun load(file: File): List<GeoAddress> {
        if (!file.isFile) {
            throw IllegalStateException("Address file not found: ${file.path} (the server expects to run from the project root)")
        }
        val result = ArrayList<GeoAddress>()
        file.readLines(Charsets.UTF_8).forEachIndexed { index, raw ->
            if (raw.isBlank() || raw.trimStart().startsWith("#")) return@forEachIndexed
            val cells = raw.split('\t')
            val lat = cells.getOrNull(1)?.trim()?.toDoubleOrNull()
            val lng = cells.getOrNull(2)?.trim()?.toDoubleOrNull()
            if (cells.size != 3 || cells[0].isBlank() || lat == null || lng == null) {
                throw IllegalStateException("${file.name}, line ${index + 1}: expected label<TAB>lat<TAB>lng")
            }
            result.add(GeoAddress(cells[0].trim(), lat, lng))
        }
        return result
    }

    /** Great-circle distance in metres. */
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dp = p2 - p1
        val dl = Math.toRadians(lng2 - lng1)
        val h = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
        return 2 * 6_371_000.0 * asin(min(1.0, sqrt(h)))
    }

    fun words(query: String): List<String> = foldText(query).split(separators).filter { it.isNotEmpty() }

    /**
     * Addresses whose label contains every word of the query, nearest to (lat, lng) first when a
     * point is given, at most [limit].
     */
    fun suggest(all: List<GeoAddress>, query: String, lat: Double?, lng: Double?, limit: Int = 5): List<GeoAddress> {
        val words = words(query)
        if (words.isEmpty()) return emptyList()
        val found = all.filter { address -> words.all { address.folded.contains(it) } }
        val ordered = if (lat != null && lng != null) found.sortedBy { distance(lat, lng, it.lat, it.lng) } else found
        return ordered.take(limit)
    }

    /** The nearest address within [radius] metres, or null. */
    fun locate(all: List<GeoAddress>, lat: Double, lng: Double, radius: Double = 300.0): GeoAddress? =
        all.map { it to distance(lat, lng, it.lat, it.lng) }
            .filter { it.second <= radius }
            .minByOrNull { it.second }
            ?.first
}
