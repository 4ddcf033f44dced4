/*
 * Forwards calls by reflection to public methods of the Application given to init. init must run
 * first, or reading the lateinit field throws.
 */
package com.cylerex.overlay

import android.app.Application
import io.reactivex.Single

object Transfer {

    private lateinit var mApplication: Application

    fun init(application: Application) {
        mApplication = application
    }

    fun queryTranslateHistory(
        text: String,
        sourceLanguageLocaleTag: String,
        targetLanguageLocaleTag: String
    ): Single<Array<Any>> {
        val methodName = "queryTranslateHistory2"
        // getMethod sees only public methods and throws NoSuchMethodException if the application
        // class lacks queryTranslateHistory2 taking three Strings.
        val method = mApplication.javaClass.getMethod(methodName, String::class.java, String::class.java, String::class.java)
        return method.invoke(mApplication, text, sourceLanguageLocaleTag, targetLanguageLocaleTag) as Single<Array<Any>>
    }

    fun isOfflineModel(): Boolean {
        val methodName = "isOfflineModel"
        val method = mApplication.javaClass.getMethod(methodName)
        return method.invoke(mApplication) as Boolean
    }
}
