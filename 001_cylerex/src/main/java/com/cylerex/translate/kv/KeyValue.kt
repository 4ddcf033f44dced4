package com.cylerex.translate.kv

import android.content.Context
import android.content.SharedPreferences

/**
 * The app-wide key-value store, opened once at start by GtInitializer; its values live in the
 * `default_key_value` preferences file.
 */
object KeyValue {
    private const val FILE_NAME = "default_key_value"

    /**
     * Null until init runs; before that, get returns defaultValue and defaultSharedPrefer returns
     * null.
     */
    private var prefer: SharedPreferences? = null

    /**
     * The application context is used so the held preferences never keep an Activity alive.
     */
    fun init(context: Context) {
        prefer = context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
    }

    fun defaultSharedPrefer(): SharedPreferences? = prefer

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(key: String, defaultValue: T? = null): T? =
        prefer?.all?.get(key) as? T ?: defaultValue
}
