package app.util

import android.content.SharedPreferences

/** Text settings read from the update preferences. */
class UpdatePrefs(private val prefs: SharedPreferences) {
    fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
}
