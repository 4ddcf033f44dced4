/*
 * Sets up KeyValue storage with the given context when androidx App Startup runs this initializer.
 * It does not depend on any other initializer.
 */
package com.cylerex.open.global

import android.content.Context
import androidx.annotation.Keep
import androidx.startup.Initializer
import com.cylerex.translate.kv.KeyValue

@Keep
class GtInitializer : Initializer<GtInitializer> {
    override fun create(context: Context): GtInitializer {
        KeyValue.init(context)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return ArrayList()
    }
}
