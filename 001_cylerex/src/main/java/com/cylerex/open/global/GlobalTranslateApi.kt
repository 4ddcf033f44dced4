/*
 * Exposes the translation feature through one shared object that hands every call to a single
 * ApiImpl. That instance is created on the first init call and stays null until then. Before init,
 * every forwarding call does nothing and every getter returns null, except appKey and appSecret,
 * which fall back to an empty string. A flag guards init so that only one call takes effect until
 * destroy clears it.
 */
package com.cylerex.open.global

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.MainThread
import com.cylerex.inner.ApiImpl
import java.util.concurrent.atomic.AtomicBoolean

@Keep
object GlobalTranslateApi {
    const val TAG = "Hi-GT"

    const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100

    const val ERROR_CODE_APP_KEY = -102

    const val ERROR_CODE_APP_SECRET = -103

    private var mApiImpl: ApiImpl? = null
    private val isInit = AtomicBoolean(false)
    internal val impl @JvmName("impl") get() = getImpl()
    /**
     * Before init this yields "" rather than null.
     */
    internal val appKey @JvmName("appKey") get() = getAppKey() ?: ""
    internal val appSecret @JvmName("appSecret") get() = getAppSecret() ?: ""
    internal val sourceLanguage @JvmName("sourceLanguage") get() = getSourceLanguage()
    internal val targetLanguage @JvmName("targetLanguage") get() = getTargetLanguage()

    @JvmStatic
    @Keep
    fun init(key: String, secret: String, callback: ICallback? = null) {
        // Only the first caller flips the flag. Later init calls are ignored, even if they pass a
        // different key or secret, until destroy resets the flag.
        if (isInit.compareAndSet(false, true)) {
            // destroy never clears mApiImpl, so a later init reuses the same instance.
            if (mApiImpl == null) {
                mApiImpl = ApiImpl()
            }
            mApiImpl?.init(key, secret, callback)
        }
    }

    @JvmStatic
    @Keep
    fun isInit(): Boolean {
        return isInit.get()
    }

    @JvmStatic
    @Keep
    fun destroy() {
        mApiImpl?.destroy()
        // The flag is cleared after the instance's destroy runs. This lets init run again.
        isInit.compareAndSet(true, false)
    }

    internal fun getAppKey(): String? {
        return mApiImpl?.getAppKey()
    }

    internal fun getAppSecret(): String? {
        return mApiImpl?.getAppSecret()
    }

    internal fun callback(code: Int, message: String?) {
        mApiImpl?.callback(code, message)
    }

    @JvmStatic
    @Keep
    fun setLanguageTag(sourceLanguageTag: String? = null, targetLanguageTag: String? = null) {
        mApiImpl?.setLanguage(sourceLanguageTag, targetLanguageTag)
    }

    @JvmStatic
    @Keep
    fun startGlobalTranslate(context: Context) {
        // The application context is passed on, not the caller's context.
        mApiImpl?.startGlobalTranslate(context.applicationContext)
    }

    @JvmStatic
    @Keep
    @MainThread
    fun stopGlobalTranslate(context: Context): Boolean {
        // Stopping is only permitted from the main thread
        if (Thread.currentThread().id != Looper.getMainLooper().thread.id) {
            return false
        }
        // Returns false when init has not created an instance yet.
        return mApiImpl?.stopGlobalTranslate(context) ?: false
    }

    fun getSourceLanguage(): String? {
        return mApiImpl?.getSourceLanguage()
    }

    fun getTargetLanguage(): String? {
        return mApiImpl?.getTargetLanguage()
    }

    internal fun getImpl(): ApiImpl? {
        return mApiImpl
    }
}
