/*
 * Adds an overlay for each node, then translates each node's trimmed text concurrently on the IO
 * dispatcher and updates that overlay from the main thread. Shared counters record how many nodes
 * have finished and whether any got a translation. The last one to finish reports a single failure
 * or success event for the whole batch.
 */
package com.cylerex.overlay.view

import android.util.Log
import com.cylerex.overlay.R
import com.cylerex.overlay.service.nodeText
import com.cylerex.tengine.Trans
import com.cylerex.translator.link.translate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

internal fun CoroutineScope.launchAddOverlayViews(
    activity: MultiOverlayActivity,
    nodeInfoList: ArrayList<MultiOverlayActivity.NodeInfo>,
    sourceLang: String,
    targetLang: String?
) {
    // Holders captured by every async block; they are changed only inside
    // withContext(Dispatchers.Main), so increments do not race.
    val count = object {
        var value: Int = 0
    }
    val isSuccessTrans = object {
        var value = false
    }
    nodeInfoList.forEach { nodeInfo ->
        activity.binding.root.addOverlay(nodeInfo)
        async(Dispatchers.IO) {
            var translation = Trans(sourceLang, targetLang, nodeInfo.nodeInfo.nodeText().toString().trim())
            try {
                // Blocks this IO thread for at most 8 seconds; a timeout or error is caught and
                // the untranslated Trans is kept.
                translation =
                    translate(activity, translation).toFuture().get(8, TimeUnit.SECONDS)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("cjslog", "translate error", e)
            }
            nodeInfo.transResponse = translation.result?.translation
                ?: activity.getString(R.string.translate_fail)
            withContext(Dispatchers.Main) {
                count.value += 1
                if (!translation.result?.translation.isNullOrEmpty()) {
                    isSuccessTrans.value = true
                }
                activity.binding.root.updateOverlay(nodeInfo)
                // Report the outcome once every node has been handled
                if (count.value == nodeInfoList.size) {
                    // With three nodes, only the third completion gets here, and one non-empty
                    // translation among them counts as success.
                    if (!isSuccessTrans.value) {
                        activity.logFailTranslate("failure")
                    } else {
                        activity.logSuccessTranslate(
                            targetLang ?: "",
                            activity.packageName ?: "",
                            translation.result?.source ?: "unknown"
                        )
                    }
                }
            }
        }
    }
}
