/*
 * Calls methods on the Application object through reflection, so this module needs no compile-time
 * type for it. init must run first, because reading the lateinit mApplication before that throws
 * UninitializedPropertyAccessException.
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
        // getMethod finds only public methods. If the name or parameter types do not match,
        // NoSuchMethodException reaches the caller.
        val method = mApplication.javaClass.getMethod(
            methodName,
            String::class.java,
            String::class.java,
            String::class.java
        )
        @Suppress("UNCHECKED_CAST")
        return method.invoke(
            mApplication,
            text,
            sourceLanguageLocaleTag,
            targetLanguageLocaleTag
        ) as Single<Array<Any>>
    }

    fun isOfflineModel(): Boolean {
        val methodName = "isOfflineModel"
        val method = mApplication.javaClass.getMethod(methodName)
        return method.invoke(mApplication) as Boolean
    }
}
