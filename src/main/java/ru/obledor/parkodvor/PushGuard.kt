/*
 * Accepts push data only for a matching non-blank account tag, a future expiry and a positive
 * notification id.
 */
package ru.obledor.parkodvor

object PushGuard {
    fun accept(data: Map<String, String>, account: String, now: Long): Boolean {
        if (account.isBlank() || data["account_tag"] != account || (data["expires_at"]?.toLongOrNull() ?: 0L) <= now) return false
        return (data["notification_id"]?.toLongOrNull() ?: 0L) > 0
    }
}
