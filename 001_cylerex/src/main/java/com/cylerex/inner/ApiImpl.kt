/*
 * Holds the app key and secret, an error callback, the source and target language pair, and a
 * lazily created BitmapToTextUtil, and routes screen-translation requests. startGlobalTranslate
 * first passes the request to context.startGlobalTranslate. On a failed result it falls back to
 * local work: check the key, secret and overlay permission, then use the accessibility service if
 * it is enabled, otherwise try a system screenshot, then media projection. Errors go to the
 * ICallback given to init, or, if there is none, to the context and package recorded by fromAidl.
 * The BitmapToTextUtil is shared by translateBitmap, translateText and the retranslate methods,
 * and stopGlobalTranslate releases it.
 */
package com.cylerex.inner

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.annotation.WorkerThread
import com.cylerex.inner.media.projection.MediaProjectionService
import com.cylerex.inner.media.projection.stopMediaProjectionService
import com.cylerex.inner.media.projection.startCaptureSnapshot
import com.cylerex.inner.media.projection.ui.ProjectionPermissionActivity
import com.cylerex.inner.media.projection.widget.hideLoadingView
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.aidl.callback
import com.cylerex.inner.overlay.aidl.startGlobalTranslate
import com.cylerex.inner.overlay.aidl.stopFullTranslate
import com.cylerex.inner.overlay.aidl.IFunCallback
import com.cylerex.inner.overlay.lib.float_.LcLanguage
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.tools.canDrawOverlays
import com.cylerex.inner.overlay.tools.isAccessibilityEnabled
import com.cylerex.inner.overlay.translate.lastFromLanguage
import com.cylerex.inner.overlay.translate.lastTargetLanguage
import com.cylerex.inner.overlay.translate.setLastFromLanguage
import com.cylerex.inner.overlay.translate.setLastTargetLanguage
import com.cylerex.inner.screenshot.ScreenShotSystem
import com.cylerex.inner.util.BitmapToTextUtil
import com.cylerex.open.global.ICallback
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.Executors

class ApiImpl {

    private var mICallback: ICallback? = null
    private var mAppKey: String? = null
    private var mAppSecret: String? = null
    private var mBitmapToTextUtil: BitmapToTextUtil? = null
    private var mSourceLanguage: String? = null
    private var mTargetLanguage: String? = null
    /**
     * Incremented each time startGlobalTranslate's callback handles a result, so a failure only
     * triggers local work if no other result arrived since that request was sent.
     */
    private var mHandlerStatus: Int = 0

    private var isFromOtherProcess = false
    /**
     * mFromPkg and mContext are read by callback only when no ICallback is set; the weak reference
     * keeps this object from holding the context alive.
     */
    private var mFromPkg: String? = null
    private var mContext: WeakReference<Context>? = null


    /**
     * Runs the screenshot path off the main thread when the local fallback is started from the
     * main looper.
     */
    private val mThreadPool = Executors.newFixedThreadPool(3)

    companion object {
        private const val ERROR_MSG_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE =
            "Please open android.permission.SYSTEM_ALERT_WINDOW first."
        private const val ERROR_MSG_APP_KEY_SECRET =
            "Please call GlobalTranslateApi.init() first!"
    }

    init {
        initLanguage()
    }

    /**
     * Saved languages win; only an empty saved value is derived from the system locale, and source
     * and target are kept different.
     */
    private fun initLanguage() {
        mSourceLanguage = lastFromLanguage()
        mTargetLanguage = lastTargetLanguage()
        var systemLanguage = Locale.getDefault().language
        if(systemLanguage == "zh-CN" || systemLanguage == "zh-TW"){
            systemLanguage = "zh"
        }
        if (mSourceLanguage.isNullOrEmpty()) {
            if (systemLanguage !in LcLanguage.fromSupportLanguages) {
                systemLanguage = "en"
            }
            // Example: no saved source, saved target "en", system "en": source becomes "af". With
            // a saved target "de" it becomes "en".
            mSourceLanguage = if (mTargetLanguage.isNullOrEmpty()) {
                systemLanguage
            } else {
                if (mTargetLanguage == systemLanguage) {
                    if (mTargetLanguage == "en") "af" else "en"
                } else {
                    systemLanguage
                }
            }
        }

        // systemLanguage may already have been replaced by "en" above, and that value is what is
        // checked here.
        if (mTargetLanguage.isNullOrEmpty()) {
            if (systemLanguage !in LcLanguage.supportLanguages) {
                systemLanguage = "en"
            }
            // Example: nothing saved, and "fr" passes both list checks: source is "fr", and since
            // the target would equal it, target becomes "en".
            mTargetLanguage = if (systemLanguage == mSourceLanguage) {
                if (mSourceLanguage == "en") "af" else "en"
            } else {
                systemLanguage
            }
        }
    }

    /**
     * With a null callback, errors reach the caller only through the context given to fromAidl.
     */
    fun init(key: String, secret: String, callback: ICallback? = null) {
        mAppKey = key
        mAppSecret = secret
        mICallback = callback
    }

    /**
     * Leaves the callback set by init unchanged.
     */
    fun resetAppKey(key: String, secret: String) {
        mAppKey = key
        mAppSecret = secret
    }

    fun fromAidl(context: Context, fromPkg: String?) {
        isFromOtherProcess = true
        mFromPkg = fromPkg
        mContext = WeakReference(context)
    }

    /**
     * Only null triggers the -102 report; an empty key passed to init is returned as is.
     */
    internal fun getAppKey(): String {
        return if (mAppKey == null) {
            callback(-102, ERROR_MSG_APP_KEY_SECRET)
            ""
        } else {
            mAppKey!!
        }
    }

    internal fun getAppSecret(): String {
        return if (mAppSecret == null) {
            callback(-103, ERROR_MSG_APP_KEY_SECRET)
            ""
        } else {
            mAppSecret!!
        }
    }

    /**
     * The ICallback takes precedence; if neither it nor a live context exists, the error is
     * dropped.
     */
    internal fun callback(code: Int, message: String?) {
        if (mICallback != null) {
            mICallback?.callback(code, message)
        } else {
            mContext?.get()?.let { it.callback(code, message, mFromPkg, null) }
        }
    }

    /**
     * Always returns true. The util is destroyed and nulled last, so the next translateBitmap or
     * translateText builds a fresh one.
     */
    fun stopGlobalTranslate(context: Context): Boolean {
        Log.infoMsg("stopGlobalTranslate")
        context.stopFullTranslate(null)
        context.hideLoadingView()
        context.stopMediaProjectionService()

        mBitmapToTextUtil?.destroy()
        mBitmapToTextUtil = null

        return true
    }

    fun startGlobalTranslate(context: Context) {
        // Captured so the callback can tell whether another result was handled while this request
        // was pending.
        val curStatus = mHandlerStatus
        context.startGlobalTranslate(object : IFunCallback {
            override fun result(success: Boolean) {
                Log.i("Api", "startGlobalTranslate. ht result success:$success")
                // Success means the request was handled through context.startGlobalTranslate, so
                // nothing is done locally.
                if(success){
                    mHandlerStatus ++
                }else if(curStatus == mHandlerStatus){
                    // Nothing else has handled the request since it was sent, so translate locally.
                    mHandlerStatus ++
                    startGlobalTranslateImpl(context.applicationContext)
                }
            }
        })
    }

    private fun startGlobalTranslateImpl(context: Context) {
        // The first failed check reports its error code and stops here.
        val disable = checkSecretDisable(context)
        Log.i("ApiImpl", "startServiceForStartMultiNodes.disable:$disable")
        if (disable) {
            Log.e("ApiImpl", "startServiceForStartMultiNodes.disable:$disable")
            return
        }

        if(context.isAccessibilityEnabled()){
            doWithAccessService(context)
        }else{
            // The screenshot and OCR path is meant for worker threads, so on the main thread it is
            // queued to the pool instead.
            if(Looper.getMainLooper() == Looper.myLooper()){
                mThreadPool.submit(Runnable {
                    doWithScreenShotSelect(context)
                })
            }else{
                doWithScreenShotSelect(context)
            }
        }
    }

    private fun doWithScreenShotSelect(context: Context) {
        if (doWithScreenShotSystem(context)) {
            return
        }
        doWithScreenShotUser(context)
    }

    /**
     * Returns true whenever a system screenshot was obtained, whatever translateBitmap returns.
     */
    private fun doWithScreenShotSystem(context: Context): Boolean {
        val screenShotSystem = ScreenShotSystem()
        val bitmap = screenShotSystem.screenshot(context)
        bitmap?.let {
            translateBitmap(context,it)
            return true
        } ?: return false
    }

    @WorkerThread
    internal fun translateBitmap(context: Context, bitmap: Bitmap):Int {
        // Created on first use with the context of the first caller.
        if (mBitmapToTextUtil == null) {
            mBitmapToTextUtil = BitmapToTextUtil(context)
        }
        return mBitmapToTextUtil?.parseBitmap(context, bitmap) ?: BitmapToTextUtil.FAILED
    }

    private fun doWithScreenShotUser(context: Context) {
        Log.infoMsg("doWithScreenShotUser.")
        // An active projection only needs a new snapshot; otherwise the permission activity is
        // launched. NEW_TASK is required because the context here is the application context, not
        // an Activity.
        if (MediaProjectionService.isRecording()) {
            context.startCaptureSnapshot()
        } else {
            val intent = Intent(context, ProjectionPermissionActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private fun doWithAccessService(context: Context) {
        AccessService.startServiceForStartMultiNodes(context)
    }

    /**
     * Reports the error and returns true when the key or secret is missing
     * or drawing overlays isn't allowed.
     * @param context
     * @return
     */
    private fun checkSecretDisable(context: Context): Boolean {
        // Checked in order key (-102), secret (-103), overlay permission (-100). Unlike getAppKey,
        // an empty string also fails here.
        if (mAppKey.isNullOrEmpty()) {
            callback(-102, ERROR_MSG_APP_KEY_SECRET)
            return true
        }
        if (mAppSecret.isNullOrEmpty()) {
            callback(-103, ERROR_MSG_APP_KEY_SECRET)
            return true
        }
        if (!context.canDrawOverlays()) {
            callback(
                -100,
                ERROR_MSG_PERMISSION_SYSTEM_ALERT_WINDOW_DISABLE
            )
            return true
        }
        return false
    }

    /**
     * A null argument clears the field without persisting anything. Example:
     * setLanguage(targetLanguage = "de") saves "de" and sets the source to null.
     */
    fun setLanguage(sourceLanguage: String? = null, targetLanguage: String? = null) {
        mSourceLanguage = sourceLanguage?.also {
            it.setLastFromLanguage()
        }
        mTargetLanguage = targetLanguage?.also {
            it.setLastTargetLanguage()
        }
    }

    fun getSourceLanguage(): String? {
        return mSourceLanguage
    }

    fun getTargetLanguage(): String? {
        return mTargetLanguage
    }

    /**
     * Keys, languages and the BitmapToTextUtil survive destroy; only the callback and the fromAidl
     * state are cleared.
     */
    fun destroy() {
        mICallback = null

        isFromOtherProcess = false
        mFromPkg = null
        mContext = null
    }

    @WorkerThread
    fun reTranslate(callback: ITranslateCallback?) {
        reTranslateImpl(callback)
    }

    @WorkerThread
    fun reOcrTranslate(callback: ITranslateCallback?) {
        reOcrTranslateImpl(callback)
    }

    /**
     * onStartTranslate always fires first. With no util, because nothing was translated yet or
     * after stopGlobalTranslate, it reports failure with null nodes.
     */
    private fun reTranslateImpl(callback: ITranslateCallback?) {
        callback?.onStartTranslate()
        if(mBitmapToTextUtil == null){
            callback?.onDoneTranslate(false, null)
        }else{
            mBitmapToTextUtil!!.reTranslate(callback)
        }
    }

    private fun reOcrTranslateImpl(callback: ITranslateCallback?) {
        callback?.onStartTranslate()
        if(mBitmapToTextUtil == null){
            callback?.onDoneTranslate(false, null)
        }else{
            mBitmapToTextUtil!!.reOcrTranslate(callback)
        }
    }

    fun getBitmapToTextUtils(): BitmapToTextUtil? {
        return mBitmapToTextUtil
    }

    /**
     * Passes "" as the source language, together with the given target code; returns null only if
     * the util is null.
     */
    fun translateText(context: Context, texts: ArrayList<String>, toLanguageCode: String):Array<String>?{
        if (mBitmapToTextUtil == null) {
            mBitmapToTextUtil = BitmapToTextUtil(context)
        }
        return mBitmapToTextUtil?.translateTexts(
            texts,
            "",
            toLanguageCode
        )
    }
}
