/*
 * Uploads the content at uri and hands the resulting JSON object to done.
 */
package ru.obledor.parkodvor

import android.app.Application
import android.net.Uri
import org.json.JSONObject

internal suspend fun AppModel.uploadPhoto(uri: Uri, done: (JSONObject) -> Unit) {
    done(api.upload(getApplication<Application>(), uri))
}
