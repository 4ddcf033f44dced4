package com.cylerex.overlay.view

import com.cylerex.translate.RecordTranslation
import com.cylerex.translate.record.CaptureTransResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures one frame and resets the per-area translation map, so results from any earlier capture
 * are dropped.
 */
private suspend fun FloatingContainer.SRTouchState.startCapture(container: FloatingContainer) {
    val captureResult = captureFrameSync(container.context)
    val capTrans = CaptureTransResult(captureResult)
    capTrans.transMap = hashMapOf()
    mLastResult = capTrans
    // The state flag is written on the main thread.
    withContext(Dispatchers.Main) {
        RecordTranslation.mCurrentState = 5
    }
}
