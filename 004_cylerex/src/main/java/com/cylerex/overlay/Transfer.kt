/*
 * Calls methods of the host Application by reflection. init must run before either query, or the
 * lateinit field throws.
 */
package com.cylerex.overlay

import android.app.Application
import io.reactivex.Single

object Transfer {

    private lateinit var mApplication: Application
    fun init(application: Application) {
        mApplication = application
    }

    // Calls a method the host Application provides, looked up by name
    fun queryTranslateHistory(
        text: String,
        sourceLanguageLocaleTag: String,
        targetLanguageLocaleTag: String
    ): Single<Array<Any>> {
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

    /**
     * Fails with NoSuchMethodException if the Application has no public no-argument
     * isOfflineModel, and with a cast failure if that method returns a non-Boolean value.
     */
    fun isOfflineModel(): Boolean {
        return mApplication.javaClass.getMethod(
            "isOfflineModel"
        ).invoke(mApplication) as Boolean
    }
}
