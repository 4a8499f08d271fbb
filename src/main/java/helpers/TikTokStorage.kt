/*
 * Keeps string values and one boolean marker in a private preferences file. Writes use apply, so
 * they are saved asynchronously. Reads go through the companion functions, which reach the lazy
 * preferences of the given storage.
 */
package helpers

import android.content.Context
import android.content.SharedPreferences

// Opens its preferences on first use: it is built before the activity has a context.
class TikTokStorage(private val context: Context) {
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences("tiktok_storage", Context.MODE_PRIVATE)
    }

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    fun setHasData(hasData: Boolean) = preferences.edit().putBoolean(HAS_DATA, hasData).apply()

    companion object {
        private const val HAS_DATA = "bz_has_data_tiktok_verifier"

        // A missing key reads as an empty string, not null, so callers cannot tell it from an
        // empty stored value.
        fun getString(storage: TikTokStorage, key: String): String = storage.preferences.getString(key, null) ?: ""

        // Reads false until setHasData has stored a value.
        fun hasData(storage: TikTokStorage): Boolean = storage.preferences.getBoolean(HAS_DATA, false)
    }
}
