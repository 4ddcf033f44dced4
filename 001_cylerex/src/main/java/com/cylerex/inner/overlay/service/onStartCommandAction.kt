package com.cylerex.inner.overlay.service

import android.content.Intent

/**
 * Dispatches start intents by literal action strings that equal the companion's start, stop and
 * down constants. ACTION_POINT, unknown actions and a null intent do nothing.
 */
suspend fun AccessService.onStartCommandAction(intent: Intent?) {
    when (intent?.action) {
        "com.cylerex.overlay.core.AccessService#ACTION_NODES_START" -> {
            //单个开启
            log("开始全局翻译")
            handleActionStartSingleMultiNode()
        }

        "com.cylerex.overlay.core.AccessService#ACTION_NODES_STOP" -> {
            log("结束全局翻译")
            handleActionStopMultiNode()
        }

        "com.cylerex.overlay.core.AccessService#ACTION_DOWN" -> {
            handleActionDown()
        }
    }
}
