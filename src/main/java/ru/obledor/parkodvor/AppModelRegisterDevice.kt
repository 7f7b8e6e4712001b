/*
 * Registers a push token only when the server config lists fcm, and reports each outcome through
 * pushStatus instead of throwing.
 */
package ru.obledor.parkodvor

import org.json.JSONObject

internal suspend fun AppModel.registerDevice(token: String) {
    try {
        val config = api.call("/api/mobile/config", auth = false) as JSONObject
        val providers = config.getJSONArray("push_providers").toString()
        // Matches fcm anywhere in the serialized array text, not per element.
        if (!providers.contains("fcm")) {
            pushStatus = "Сервер push-уведомлений пока не подключён"
            return
        }
        api.post("/api/mobile/devices", obj("installation_id" to vault.installationId(), "provider" to "fcm", "token" to token))
        pushStatus = "Устройство подключено к push-уведомлениям"
    } catch (e: Exception) {
        pushStatus = "Не удалось подключить уведомления. Повторите."
    }
}
