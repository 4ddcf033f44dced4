/*
 * Public entry point: one lazily created instance owns an ApiImpl and passes calls on to it. init
 * creates the ApiImpl and is ignored after that until destroy resets the flag. Before init, each
 * forwarding method does nothing and the getters return null.
 */
package com.cylerex.open.global

import android.content.Context
import androidx.annotation.Keep
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.LazyThreadSafetyMode

@Keep
@Suppress("unused")
class GlobalTranslateApi {

    companion object {
        val instance: GlobalTranslateApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GlobalTranslateApi()
        }

        const val ERROR_CODE_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE = -100
        const val ERROR_CODE_PERMISSION_ACCESSIBILITY_DISABLE = -101
        const val ERROR_CODE_APP_KEY = -102
        const val ERROR_CODE_APP_SECRET = -103
    }

    private val isInit = AtomicBoolean(false)

    @Keep
    fun init(
            key: String,
            secret: String,
            callback: ICallback? = null
    ) {
        // Only the first call after creation or destroy() takes effect
        if (isInit.compareAndSet(false, true)) {
            if (mApiImpl == null) {
                mApiImpl = ApiImpl()
            }
            mApiImpl?.run {
                init(key, secret, callback)
            }
        }
    }

    @Keep
    fun isInit(): Boolean {
        return isInit.get()
    }

    @Keep
    fun destroy() {
        mApiImpl?.destroy()
        mApiImpl = null
        // Resetting the flag lets the next init build a new ApiImpl with a new key, secret and
        // callback.
        isInit.compareAndSet(true, false)
    }

    private var mApiImpl: ApiImpl? = null

    internal fun getAppKey(): String? {
        return mApiImpl?.run {
            getAppKey()
        }
    }

    internal fun getAppSecret(): String? {
        return mApiImpl?.run {
            getAppSecret()
        }
    }

    internal fun callback(code: Int, message: String?) {
        mApiImpl?.run {
            callback(code, message)
        }
    }

    @Keep
    fun startGlobalTranslate(context: Context) {
        // With no ApiImpl (not yet initialised, or destroyed), this returns without any callback,
        // because the callback is stored in ApiImpl.
        mApiImpl?.run {
            startGlobalTranslate(context)
        }
    }
}
