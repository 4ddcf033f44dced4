/*
 * Shows the translate result float for MultiTranslateActivity, creating its helper once and
 * filling missing languages from the multi-translate defaults.
 */
package com.cylerex.inner.media.projection.ui

import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.lib.float_.ResultFloatHelper
import com.cylerex.inner.overlay.translate.multiFromLanguage
import com.cylerex.inner.overlay.translate.multiTargetLanguage

fun MultiTranslateActivity.showTranslate(src: String?, dst: String?) {
    Log.i("testSky", "show, src:$src, dst:$dst, isShowed:$isShowed")
    // Returns early while isShowed is false, so no helper is created then.
    if (!isShowed) return
    if (mResultFloatHelper == null) {
        mResultFloatHelper = ResultFloatHelper()
    }
    mResultFloatHelper?.run {
        // A null src or dst falls back to multiFromLanguage() or multiTargetLanguage(); the
        // activity is passed as both the first and the last argument.
        show(
            this@showTranslate, mBottomBarGroupLayout, src ?: multiFromLanguage(),
            dst ?: multiTargetLanguage(), this@showTranslate
        )
    }
}
