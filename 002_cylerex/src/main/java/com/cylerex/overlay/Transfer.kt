/*
 * Keeps the Application given to init and uses it to look up saved translations and to read a flag
 * from the host Application. Calling init first is required, or the lateinit field throws.
 */
package com.cylerex.overlay

import android.app.Application
import com.cylerex.translate.repository.db.AppDatabase
import com.cylerex.translate.repository.db.StarTable
import io.reactivex.Single
import kotlinx.coroutines.runBlocking

object Transfer {
    private lateinit var mApplication : Application
    fun init(application: Application){
        mApplication = application
    }
    fun queryTranslateHistory(text: String, sourceLanguageLocaleTag: String, targetLanguageLocaleTag: String): Single<StarTable> {
        return Single.create { emitter ->
            val history = runBlocking {
                AppDatabase.getInstance(mApplication).appDataDao().queryTranslateHistory(
                    text,
                    sourceLanguageLocaleTag,
                    targetLanguageLocaleTag
                )?.firstOrNull()
            }
            // A null result and an empty list both end here as an error.
            if (history == null) {
                emitter.onError(Throwable("no histroy"))
            } else {
                emitter.onSuccess(history)
            }
        }
    }

    // The flag lives on the host Application class and is read reflectively.
    fun isOfflineModel():Boolean{
        val applicationClass = mApplication::class.java
        // getMethod finds only public methods; a missing method or a non-Boolean result throws.
        val method = applicationClass.getMethod("isOfflineModel")
        return method.invoke(mApplication) as Boolean
    }
}
