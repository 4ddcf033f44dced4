package com.cylerex.overlay.view

import android.graphics.Bitmap
import android.graphics.Rect
import com.cylerex.translate.RecordTranslation
import com.cylerex.translate.factory.TranslatorFactory
import com.cylerex.translate.network.HiTranslator
import com.cylerex.translate.record.CaptureTransResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun FloatingContainer.SRTouchState.recognizeArea(
    index: Ref.IntRef,
    container: FloatingContainer,
    captureTransResult: CaptureTransResult,
    rect: Ref.ObjectRef<Rect>
) {
    val lastResult = mLastResult
    val workIndex = index.element
    lastResult!!.workingIndex = workIndex
    RecordTranslation.mCurrentState = 6
    val targetLanguage = container.getTransTargetLanguage()
    container.getTransSourceLanguage()
    val ocrResult =
        withContext(Dispatchers.Default
        ) {
            val origin: Bitmap? = captureTransResult.captureResult.bitmap
            // Crops the captured frame to the confirmed rectangle; the rectangle must lie inside
            // the bitmap.
            val areaTrans = Bitmap.createBitmap(origin!!, rect.element!!.left, rect.element!!.top, rect.element!!.width(), rect.element!!.height()) //覆盖区域
            val recognizer = TranslatorFactory.getFirebaseRecognizer(container.context)
            // Any OCR exception yields a null result and takes the failure path below.
            try {
                recognizer.doOcr(areaTrans, targetLanguage)
            }catch (e: Exception){
                null
            }
        }
    captureTransResult.ocrResult = ocrResult
    container.onAreaConfirmed(rect.element!!)

    RecordTranslation.mCurrentState = 7
    val ocrR = captureTransResult.ocrResult
    // State is set to 9 here, so the check for 11 below matches only if another thread changes it
    // first.
    RecordTranslation.mCurrentState = 9
    if (ocrR == null) {
        if (RecordTranslation.mCurrentState == 11) {
            RecordTranslation.mCurrentState = 3
            mLastResult = null
        } else {
            RecordTranslation.mCurrentState = 10
        }
        container.onRecognizedFail(rect.element!!)
        return
    }
    RecordTranslation.mCurrentState = 8
    // Every recognized block's text is sent in one request, with the source language set to
    // "auto".
    val transResult = withContext(Dispatchers.IO) {
        val hiTran = HiTranslator.getInstance(container.context)
        val text = ocrR.blocks.map { it.text }
        hiTran.postTranslate("auto", targetLanguage, text)
    }
    // Clears the working index before storing the translation under this area's index.
    mLastResult!!.workingIndex = -1
    mLastResult!!.transMap!!.put(index.element, transResult)
    container.onRecognized(index.element, mLastResult!!)
    // State 11 discards the result and returns to state 3; otherwise it becomes 10.
    if (RecordTranslation.mCurrentState == 11
    ) {
        RecordTranslation.mCurrentState = 3
        mLastResult = null
    } else RecordTranslation.mCurrentState = 10
}
