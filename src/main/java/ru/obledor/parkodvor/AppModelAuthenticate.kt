/*
 * Posts credentials to the auth endpoint named by mode and saves the returned token and account
 * tag, then marks the session signed in before refreshing and registering push.
 */
package ru.obledor.parkodvor

import org.json.JSONObject

internal suspend fun AppModel.authenticate(username: String, password: String, mode: String, name: String, code: String) {
    val body = obj("username" to username.trim(), "password" to password).apply {
        // The name is sent only with register and the code only with recover, and the password is
        // sent untrimmed.
        if (mode == "register") put("name", name.trim())
        if (mode == "recover") put("code", code.trim())
    }
    val response = api.call("/api/mobile/auth/$mode", "POST", body, auth = false) as JSONObject
    val account = response.getJSONObject("user")
    vault.save(obj("token" to response.getString("token"), "account_tag" to account.getString("public_id"), "username" to username.trim()))
    profile = account
    signedIn = true
    generation++
    recoveryCodes = response.optJSONArray("recovery_codes")?.let { array -> List(array.length()) { index -> array.getString(index) } }.orEmpty()
    refreshNow()
    registerPush()
}
