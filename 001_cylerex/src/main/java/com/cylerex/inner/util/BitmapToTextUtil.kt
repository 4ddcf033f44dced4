/*
 * Runs a screenshot through text recognition and then batch translation, and shows the outcome
 * through UI calls routed to the main thread. parseBitmap saves the raw bitmap to a cache file,
 * crops off the status bar, recognizes text blocks, translates them and opens the multi-translate
 * screen. reTranslate reuses the last recognition result, while reOcrTranslate decodes the saved
 * file and recognizes again. Both depend on state recorded by an earlier parseBitmap: bitmapToText
 * stores each result in mLastOcrHistory and saveBitmapToFile stores mLastBitmapFilePath. destroy
 * sets a flag that each stage checks between slow calls, turning the outcome into CANCEL.
 */
package com.cylerex.inner.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.hiservice.core.HaveFun
import com.hiservice.textrecognize.setGoogleOcrEnable
import com.hiservice.textrecognize.visionChooseRecognizes
import com.hiservice.translate.HiTranslator
import com.hiservice.translate.multiTranslate
import com.cylerex.inner.ITranslateCallback
import com.cylerex.inner.media.projection.statusBarHeight
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.startMultiTranslateActivity
import com.cylerex.inner.media.projection.widget.hideLoadingView
import com.cylerex.inner.media.projection.widget.ocrFailed
import com.cylerex.inner.media.projection.widget.showLoadingView
import com.cylerex.inner.media.projection.widget.translateFailed
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.ocr.Block
import com.cylerex.inner.overlay.ocr.VisionRecognizeResult
import com.cylerex.inner.overlay.translate.multiFromLanguage
import com.cylerex.inner.overlay.translate.multiTargetLanguage
import com.cylerex.open.global.GlobalTranslateApi
import java.io.File
import kotlin.math.max
import kotlin.math.min

class BitmapToTextUtil(context: Context) {
    private var mHaveFun: HaveFun? = null
    private val mMainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Set only by destroy and never reset, so after destroy every pending and later pipeline call
     * ends as cancelled.
     */
    private var isDestroy: Boolean = false
    /**
     * Written by every bitmapToText call that gets a non-null response, including a null value
     * when the response is rejected, so a failed recognition clears what reTranslate would reuse.
     */
    private var mLastOcrHistory: VisionRecognizeResult? = null
    private var mLastBitmapFilePath: String? = null

    /**
     * The app key and secret fall back to empty strings when missing. Later calls go through a
     * null-safe reference and yield null results if the client is null.
     */
    init {
        mHaveFun = HaveFun.initialization(context, GlobalTranslateApi.getAppKey() ?: "", GlobalTranslateApi.getAppSecret() ?: "")
    }

    /**
     * Returns SUCCESS once the result is handed to the main thread, even if the UI then shows
     * translateFailed for an empty list. Returns FAILED only when recognition yields null before
     * destroy, and CANCEL when destroyed.
     */
    fun parseBitmap(context: Context, bitmapIn: Bitmap): Int {
        runOnMain { context.showLoadingView() }

        // The uncropped bitmap is saved, so reOcrTranslate later recognizes the full image with
        // the status bar included.
        saveBitmapToFile(context, bitmapIn)

        val statusHeight = context.statusBarHeight()
        val bitmap = cropOriginBitmap(bitmapIn, statusHeight)
        var isCropStatusBar = true
        // If cropping fails, the full bitmap is used and isCropStatusBar becomes false. The block
        // rectangles are then relative to the whole image rather than to the area below the status
        // bar.
        val cropBitmap = if (bitmap == null) {
            isCropStatusBar = false
            Log.errorMsg("crop bitmap failed!!!, $statusHeight, ${bitmapIn.width}, ${bitmapIn.height}")
            bitmapIn
        } else {
            bitmap
        }
        //识别
        val result = bitmapToText(cropBitmap, multiFromLanguage())
        // A null result after destroy counts as cancellation, not failure, so no failure UI is
        // shown once torn down.
        if (result == null && !isDestroy) {
            runOnMain {
                context.hideLoadingView()
                context.ocrFailed()
            }
            return FAILED
        } else if(result == null || isDestroy) {
            Log.warnMsg("parseBitmap, bitmapToText, isDestroy.")
            return CANCEL
        }
        //翻译
        val items = translates(result, multiFromLanguage(), multiTargetLanguage())
        if (isDestroy) {
            Log.warnMsg("parseBitmap, translates, isDestroy.")
            return CANCEL
        }
        runOnMain {
            // Checked again here because destroy can run between posting this block and its
            // execution.
            if (isDestroy) {
                Log.warnMsg("parseBitmap, translates, main. isDestroy.")
                return@runOnMain
            }

            if (items.isNullOrEmpty()) {
                context.hideLoadingView()
                context.translateFailed()
            } else {
                context.hideLoadingView()
                context.startMultiTranslateActivity(items, isCropStatusBar)
            }
        }
        return SUCCESS
    }

    private fun cropOriginBitmap(bitmapIn: Bitmap, statusHeight: Int): Bitmap? {
        // Keeps the area below the status bar. For a 1080x2400 bitmap with statusHeight 80, the
        // crop starts at y=80 and is 1080x2320.
        return BitmapUtil.cropBitmap(bitmapIn, 0, statusHeight, bitmapIn.width, bitmapIn.height - statusHeight, false)
    }

    /**
     * Every call overwrites the same file name. The path is cleared first so a failed save leaves
     * no stale path, and on failure the file is only scheduled for deletion at JVM exit.
     */
    private fun saveBitmapToFile(context: Context, bitmap: Bitmap, name: String = "image_last.jpg") {
        mLastBitmapFilePath = null
        val file = File(context.applicationContext.externalCacheDir, name)
        if (file.exists()) {
            file.delete()
        }
        if (BitmapUtil.saveBitmapToFile(bitmap, file)) {
            mLastBitmapFilePath = file.absolutePath
        } else {
            file.deleteOnExit()
        }
    }

    /**
     * Runs synchronously on the caller's thread with an empty source language. It reports false
     * with null items when no earlier recognition result exists.
     */
    fun reTranslate(callback: ITranslateCallback?) {
        val ocrHistory = mLastOcrHistory
        if (ocrHistory == null) {
            callback?.onDoneTranslate(false, null)
            return
        }
        if(isDestroy) {
            Log.warnMsg("reTranslate, start, isDestroy.")
            callback?.onCancel()
            return
        }
        val items = translates(ocrHistory, "", multiTargetLanguage())
        if(isDestroy) {
            Log.warnMsg("reTranslate, translates, isDestroy.")
            callback?.onCancel()
            return
        }
        val status = !items.isNullOrEmpty()
        callback?.onDoneTranslate(status, items)
    }

    fun reOcrTranslate(callback: ITranslateCallback?) {
        // Decodes the saved uncropped image, so rectangles here are not offset by the status bar
        // crop.
        val bitmap = decodeSourceBitmap()
        if (bitmap == null) {
            callback?.onDoneTranslate(false, null)
            return
        }
        val result = bitmapToText(bitmap, multiFromLanguage())
        if (result == null && !isDestroy) {
            callback?.onDoneTranslate(false, null)
            return
        }

        if(result == null || isDestroy) {
            Log.warnMsg("reTranslate, start, isDestroy.")
            callback?.onCancel()
            return
        }

        val items = translates(result, "", multiTargetLanguage())
        if(isDestroy) {
            Log.warnMsg("reTranslate, translates, isDestroy.")
            callback?.onCancel()
            return
        }
        val status = !items.isNullOrEmpty()
        callback?.onDoneTranslate(status, items)
    }

    fun decodeSourceBitmap(): Bitmap? {
        val filePath = mLastBitmapFilePath ?: return null
        return BitmapFactory.decodeFile(filePath)
    }

    private fun bitmapToText(bitmap: Bitmap, fromLanguage: String = "en"): VisionRecognizeResult? {
        if(isDestroy) {
            Log.warnMsg("bitmapToText, start. isDestroy.")
            return null
        }
        var code = fromLanguage
        // Example: "auto" becomes "" before the vision call, while any other code passes through
        // unchanged.
        if (code == "auto") {
            code = ""
        }
        Log.infoMsg("bitmap to text, $fromLanguage, $code")
        val text = mHaveFun?.visionChooseRecognizes(bitmap, 0, code) ?: run {
            Log.errorMsg("bitmapToText, result text is null.")
            return null
        }
        if(isDestroy) {
            Log.warnMsg("bitmapToText, visionChooseRecognizes, isDestroy.")
            return null
        }
        var result: VisionRecognizeResult? = null
        try {
            result = Gson().fromJson(text, VisionRecognizeResult::class.java)
            if (result == null) {
                Log.errorMsg("net error.text:$text")
                return null
            } else {
                Log.infoMsg("bitmap to text, code:${result.code}, msg:${result.msg}")
                result.blocks.forEach {
                    Log.infoMsg("bitmap to text:${it.text}, rect:${it.rect}")
                }
            }
            // A response is discarded only when the code is not 200 and no blocks came back; a
            // non-200 response that carries blocks is still used.
            if (result.code != 200 && result.blocks.isEmpty()) {
                result = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Stored even when null, which makes a later reTranslate report failure.
        mLastOcrHistory = result
        return result
    }

    private fun translates(ocrHistory: VisionRecognizeResult, fromLanguage: String = "", toLanguage: String): ArrayList<MultiViewItem>? {
        val needTranslateBlocks = ArrayList<Block>()
        val needTranslateTexts = ArrayList<String>()
        // Texts and blocks are collected in the same order, so translation i maps back to block
        // i's rectangle.
        repeat(ocrHistory.blocks.size) {
            ocrHistory.blocks[it].let { b ->
                needTranslateBlocks.add(b)
                needTranslateTexts.add(b.text)
            }
        }

        val originTextSize = needTranslateTexts.size
        val items = translateTexts(needTranslateTexts, fromLanguage, toLanguage)
        if(isDestroy) {
            Log.warnMsg("translates, isDestroy.")
            return null
        } else if (items == null || originTextSize != items.size) {
            Log.e("translate", "translate failed.request:${needTranslateTexts}")
            Log.e("translate", "translate failed.response:${items?.toList()}")
            return null
        }
        val targetItems = ArrayList<MultiViewItem>()
        Log.v("translate", "translate success.request:${needTranslateTexts}")
        Log.v("translate", "translate success.response:${items.toList()}")

        repeat(originTextSize) {
            val itemText = needTranslateTexts[it]
            val itemTranslateText = items[it]
            // Status is per item: an empty translation marks only that block as failed.
            val itemStatus = if (!TextUtils.isEmpty(itemTranslateText)) MultiViewItem.TRANSLATE_STATUS_SUCCESS else MultiViewItem.TRANSLATE_STATUS_FAILURE
            Log.i("SkyCar", "response, $itemText:$itemTranslateText")
            targetItems.add(MultiViewItem(itemText, itemTranslateText, itemStatus, toRect(needTranslateBlocks[it])))
        }
        return targetItems
    }

    /**
     * Returns the translated texts only when the result reports success. A missing client, an
     * unsuccessful result or an exception all give null.
     */
    internal fun translateTexts(needTranslateTexts: ArrayList<String>, fromLanguage: String, toLanguage: String): Array<String>? {
        var translateResult: HiTranslator.TranslateResult?
        try {
            Log.infoMsg("translate, $fromLanguage, $toLanguage, $needTranslateTexts")
            setGoogleOcrEnable(false)
            translateResult = mHaveFun?.let {
                it.multiTranslate(fromLanguage, toLanguage, needTranslateTexts.toTypedArray())
            } ?: return null
            if (translateResult.isSuccess) {
                return translateResult.result?.texts
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Builds the bounding box of the corner points. For example, corners (10,40), (90,35), (95,60)
     * and (12,65) give left 10, top 35, right 95 and bottom 65. With no corners, left and top stay
     * Int.MAX_VALUE and right and bottom stay 0.
     */
    private fun toRect(block: Block): Rect {
        val rect = Rect()
        var left = Int.MAX_VALUE
        var top = Int.MAX_VALUE
        var right = 0
        var bottom = 0
        block.blockCorners.forEach {
            left = min(left, it.x)
            right = max(right, it.x)
            top = min(top, it.y)
            bottom = max(bottom, it.y)
        }
        rect.left = left
        rect.top = top
        rect.right = right
        rect.bottom = bottom
        return rect
    }

    /**
     * On the main looper the work runs inline, before the caller continues; from any other thread
     * it is queued and runs later.
     */
    private fun runOnMain(runnable: Runnable) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run()
        } else {
            mMainHandler.post {
                runnable.run()
            }
        }
    }

    /**
     * Does not interrupt a recognition or translation call already running; its result is dropped
     * at the next flag check.
     */
    fun destroy() {
        isDestroy = true
    }

    /**
     * SUCCESS, FAILED and CANCEL are the return codes of parseBitmap.
     */
    companion object {
        const val SUCCESS = 0
        const val FAILED = 1
        const val CANCEL = -1

    }
}
