/*
 * Each call looks up the preferences file by name and reads or writes it directly. Writes go
 * through apply, so a read right after sees the new value while it is saved to disk in the
 * background.
 */
package host

import android.content.Context
import android.content.SharedPreferences
import core.AppHolder

/**
 * The model's key-value settings, kept in the app's shared preferences.
 */
object AppSettings {
    private const val FILE_NAME = "model_settings"

    private val prefs: SharedPreferences
        get() = AppHolder.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = prefs.contains(key)

    fun getString(key: String): String? = prefs.getString(key, null)

    /**
     * Gives defaultValue when the key is missing.
     */
    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun setString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Behaves the same as setString.
     */
    fun put(key: String, value: String?) {
        setString(key, value)
    }

    /**
     * 0 when the key is missing.
     */
    fun getLong(key: String): Long = prefs.getLong(key, 0L)

    fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun setLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    /**
     * A missing key is left as it is.
     */
    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /**
     * One "key=value" line per stored setting.
     */
    fun format(): String = prefs.all.entries.joinToString("\n") { "${it.key}=${it.value}" }
}
