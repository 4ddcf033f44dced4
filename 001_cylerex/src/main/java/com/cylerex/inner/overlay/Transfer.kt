/*
 * Forwards translation-history queries and the offline-model flag to the Application passed to
 * init, by looking up public methods on its runtime class through reflection. init must run first,
 * since reading the lateinit mApplication earlier throws UninitializedPropertyAccessException.
 */
package com.cylerex.inner.overlay

import android.app.Application
import io.reactivex.Single

object Transfer {
    private lateinit var mApplication: Application

    fun init(application: Application) {
        this.mApplication = application
    }

    fun queryTranslateHistory(
        text: String,
        sourceLanguageLocaleTag: String,
        targetLanguageLocaleTag: String
    ): Single<Array<Any>> {
        // getMethod finds only public methods, so the Application class must declare a public
        // queryTranslateHistory2 taking three Strings; the return value is cast without checking.
        return mApplication.javaClass.getMethod(
            "queryTranslateHistory2",
            String::class.java,
            String::class.java,
            String::class.java
        ).invoke(
            mApplication,
            text,
            sourceLanguageLocaleTag,
            targetLanguageLocaleTag
        ) as Single<Array<Any>>
    }

    val isOfflineModel: Boolean
        get() = mApplication.javaClass.getMethod(
            "isOfflineModel"
        ).invoke(
            mApplication
        ) as Boolean
}
