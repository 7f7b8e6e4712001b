/*
 * Small JSON helpers for building objects and reading fields with fallbacks.
 */
package ru.obledor.parkodvor

import org.json.JSONArray
import org.json.JSONObject

fun obj(vararg values: Pair<String, Any?>): JSONObject = JSONObject().apply {
    // Null values become JSONObject.NULL, so the key is kept instead of removed.
    values.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) }
}

/**
 * Non-object entries are dropped, which can shorten the list.
 */
fun JSONArray.objects(): List<JSONObject> = List(length()) { optJSONObject(it) }.filterNotNull()

/**
 * An explicit JSON null yields the fallback rather than the text "null".
 */
fun JSONObject.text(key: String, fallback: String = ""): String = if (isNull(key)) fallback else optString(key, fallback)

fun JSONObject.child(key: String): JSONObject? = optJSONObject(key)

/**
 * Epoch seconds as "HH:mm" in the community's time zone, or the device's when it has none.
 */
fun hm(timestamp: Long, timezone: String?): String = java.time.Instant.ofEpochSecond(timestamp)
    .atZone(timezone?.takeIf { it.isNotBlank() }?.let(java.time.ZoneId::of) ?: java.time.ZoneId.systemDefault())
    .format(java.time.format.DateTimeFormatter.ofPattern("HH:mm"))
