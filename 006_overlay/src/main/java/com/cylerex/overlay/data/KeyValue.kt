/*
 * Stores values with PufferDB. An instance keeps its own file, named after the constructor
 * argument, while the companion methods use the library's default store. Both get variants return
 * the given default when the key is absent, and the companion get also returns it if the store
 * throws.
 */
package com.cylerex.overlay.data

import cafe.adriel.pufferdb.android.AndroidPufferDB
import cafe.adriel.pufferdb.core.Puffer
import cafe.adriel.pufferdb.core.PufferDB

class KeyValue(name: String) {

    /**
     * Lazy, so the file (for example "overlay" gives "overlay.db") is opened only on the first put
     * or get.
     */
    private val pufferDb: Puffer by lazy {
        PufferDB.with(AndroidPufferDB.getInternalFile("$name.db"))
    }

    fun <T : Any> put(key: String, value: T) {
        pufferDb.put(key, value)
    }

    fun <T : Any> get(key: String, defaultValue: T? = null): T? {
        // The contains check comes first, so a missing key yields defaultValue without a library
        // lookup.
        if (pufferDb.contains(key)) {
            return pufferDb.get(key, defaultValue)
        }
        return defaultValue
    }

    companion object {

        fun <T : Any> put(key: String, value: T) {
            AndroidPufferDB.withDefault().put(key, value)
        }

        fun <T : Any> get(key: String, defaultValue: T? = null): T? {
            try {
                val puffer = AndroidPufferDB.withDefault()
                if (puffer.contains(key)) {
                    return puffer.get(key, defaultValue)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return defaultValue
        }

    }
}
