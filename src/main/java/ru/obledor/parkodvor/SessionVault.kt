package ru.obledor.parkodvor

import android.content.Context
import org.json.JSONObject
import java.util.UUID

/**
 * The stored session (token, account_tag, username) as one JSON text, and an installation id that
 * outlives clear() and changes only on rotateInstallation().
 */
class SessionVault(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read(): JSONObject = JSONObject(preferences.getString("session", null) ?: "{}")

    fun save(session: JSONObject) { preferences.edit().putString("session", session.toString()).commit() }

    fun installationId(): String = preferences.getString("installation_id", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("installation_id", it).commit() }

    fun clear() { preferences.edit().remove("session").commit() }

    fun rotateInstallation() { preferences.edit().putString("installation_id", UUID.randomUUID().toString()).commit() }
}
