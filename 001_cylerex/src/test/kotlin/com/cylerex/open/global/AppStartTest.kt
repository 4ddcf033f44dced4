package com.cylerex.open.global

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import android.app.Application
import android.content.Context
import com.cylerex.inner.overlay.data.readFirstLanguageTag
import com.cylerex.translate.kv.KeyValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startupProviderInitialisesKeyValueForTheLanguageReaders() {
        val app: Application = RuntimeEnvironment.getApplication()
        // AppInitializer and KeyValue outlive a test in this JVM: start both anew for this app
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        // With prefer null, KeyValue has no store until the startup provider sets one up again.
        ReflectionHelpers.setStaticField(KeyValue::class.java, "prefer", null)
        // Android creates the manifest's providers at app start; Robolectric leaves that to the test
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // commit() writes before it returns, so the read below sees "fr".
        app.getSharedPreferences("default_key_value", Context.MODE_PRIVATE).edit()
            .putString("key_overlay_text_language_tag", "fr").commit()
        // The result is "fr" and not the "en" passed in, because the stored tag is found.
        assertEquals("fr", app.readFirstLanguageTag("en"))
        // the value found in KeyValue is copied into the overlay preferences
        assertEquals("fr", app.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE)
            .getString("key_overlay_text_language_tag", null))
    }
}
