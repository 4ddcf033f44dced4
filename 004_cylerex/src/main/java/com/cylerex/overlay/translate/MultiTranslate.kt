/*
 * Translates the text of a set of accessibility nodes in one batch and opens a multi-view screen
 * with the results. showMultiActivity starts an IO coroutine that shows a loading view, runs
 * monitorLoading alongside, and calls parserNodeAndTrans. That function packs each node's trimmed
 * text, detected source language and a shared target language into a Bundle, and multiTranslate
 * turns that Bundle into MultiTransModel inputs for the engine call and back into parallel lists.
 * The top-level multiJob is shared state: cancelMultiTranslate cancels it and broadcasts a finish
 * action.
 */
package com.cylerex.overlay.translate

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.media.projection.ui.MultiViewItem
import com.cylerex.media.projection.ui.startMultiTranslateActivity
import com.cylerex.media.projection.widget.markHideLoadingView
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.data.readSecondLanguageTag
import com.cylerex.overlay.language.identifierLanguage
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.view.FloatingManager
import com.cylerex.tengine.MultiTransModel
import com.cylerex.tengine.multiTranslate
import com.cylerex.translate.getSupportLanguages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Holds the running job so cancelMultiTranslate can reach it; it is reset to null when the
 * coroutine finishes, and a second showMultiActivity call overwrites it.
 */
private var multiJob: Job? = null

@RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
fun Context.showMultiActivity(nodes: Set<AccessibilityNodeInfo>) {
    multiJob = CoroutineScope(Dispatchers.IO).launch {
        val self = this@showMultiActivity
        withContext(Dispatchers.Main) {
            self.showLoading()
        }

        // Created inside the launch, so cancelling multiJob also cancels the loading monitor.
        val monitorJob = async {
            self.monitorLoading()
        }
        monitorJob.start()

        // An empty list shows the empty-result message on the main thread. A non-empty list opens
        // the activity only while the coroutine is still active, so a cancel during translation
        // suppresses the screen.
        self.parserNodeAndTrans(nodes).let {
            Log.i("Test_Alex", "showMultiActivity:items:${it.size}, isActive:${isActive}")
            if (it.isEmpty()) {
                withContext(Dispatchers.Main) {
                    self.showEmptyResult()
                }
            } else if (isActive) {
                startMultiTranslateActivity(self, it)
            }
        }
        self.markHideLoadingView()
        multiJob = null
    }
}

/**
 * Uses the system language when it is supported, otherwise the saved second language.
 */
private fun Context.multiTargetLanguage(): String {
    val sourceLanguage = Locale.getDefault().language
    // With no saved second language, the fallback is "en"; for example, a device in an unsupported
    // language with nothing saved gets "en".
    val targetLanguage = readSecondLanguageTag() ?: Locale.ENGLISH.language

    return if (getSupportLanguages()
            .contains(sourceLanguage)
    ) sourceLanguage else targetLanguage
}

@RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
private suspend fun Context.parserNodeAndTrans(nodes: Set<AccessibilityNodeInfo>): ArrayList<MultiViewItem> {
    val texts = ArrayList<String>()
    val sourceLanguages = ArrayList<String>()
    val targetLanguages = ArrayList<String>()
    // Each node adds one entry to texts and sourceLanguages in set iteration order, so index i in
    // every list refers to the same node; the results are later matched back to nodes by this
    // index.
    nodes.forEach {
        val text = it.nodeText().trim().toString()
        texts.add(text)
        val sourceLanguage = identifierLanguage(text)
        sourceLanguages.add(sourceLanguage)
    }
    val targetLanguage = multiTargetLanguage()
    // Every node shares the same target language, chosen once.
    repeat(nodes.size) {
        targetLanguages.add(targetLanguage)
    }

    val param = Bundle()
    param.putStringArrayList("texts", texts)
    param.putStringArrayList("sourceLanguages", sourceLanguages)
    param.putStringArrayList("targetLanguages", targetLanguages)

    // Falls back to FloatingManager.application when applicationContext is not an Application.
    val application = applicationContext as? Application ?: FloatingManager.application

    val trans = multiTranslate(application, param)

    // If either result list is missing, the function returns an empty list, which
    // showMultiActivity reports as an empty result. The lookups by index expect both lists to be
    // at least as long as nodes.
    return trans.getStringArrayList("texts")?.let { texts ->
        trans.getStringArrayList("translations")?.let { translations ->
            nodes.mapIndexedTo(ArrayList()) { index, node ->
                val text = texts[index] ?: ""
                val translation = translations[index] ?: ""
                // Status is 1 for a non-empty translation and -1 otherwise; for example, "" gives
                // -1.
                val translateStatus = if (!TextUtils.isEmpty(translation)) 1 else -1
                Log.i("Test_Alex", "mapIndexed:text:$text, translation:$translation, translateStatus:$translateStatus")
                // The bounds are in screen coordinates, captured when the item is built.
                MultiViewItem(text, translation, translateStatus, Rect().also { node.getBoundsInScreen(it) })
            }
        }
    }?: return arrayListOf()
}

fun Context.cancelMultiTranslate() {
    // The finish broadcast is sent even when no job is running.
    multiJob?.cancel("cancel multi translate")
    val localBroadCast = LocalBroadcastManager.getInstance(applicationContext)
    val intent = Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI")
    localBroadCast.sendBroadcast(intent)
}

fun multiTranslate(application: Application, bundle: Bundle): Bundle = runBlocking {
    // Missing texts or target lists yield an empty Bundle. If sourceLanguages is absent, every
    // model gets a null source language.
    val texts = bundle.getStringArrayList("texts") ?: return@runBlocking Bundle()
    val sourceLanguages = bundle.getStringArrayList("sourceLanguages")
    val targetLanguages = bundle.getStringArrayList("targetLanguages") ?: return@runBlocking Bundle()

    val inputList = texts.mapIndexedTo(ArrayList()) { index, text ->
        val sourceLanguage = sourceLanguages?.get(index)
        val targetLanguage = targetLanguages[index]
        MultiTransModel(sourceLanguage, targetLanguage, text)
    }

    inputList.forEach {
        Log.v("Test_Alex", "multiTranslate:text:${it.text}, sourceLanguage:${it.sourceLanguage}, targetLanguage:${it.targetLanguage}, translation:${it.translation}, this:${this}")
    }

    val appContext: Context = application.applicationContext
    // Runs inside runBlocking, so the calling thread waits for the engine result.
    val result = multiTranslate(appContext, inputList, getServerAppKey(), getServerAppSecret())
    result.forEach {
        Log.i("Test_Alex", "multiTranslate:text:${it.text}, sourceLanguage:${it.sourceLanguage}, targetLanguage:${it.targetLanguage}, translation:${it.translation}, this:${this}")
    }

    // The output lists follow the order of result, which the caller pairs with nodes by index.
    val outText = ArrayList(result.map{ it.text })
    val outSourceLanguages = ArrayList(result.map{ it.sourceLanguage })
    val outTargetLanguages = ArrayList(result.map{ it.targetLanguage })
    val outTranslations = ArrayList(result.map{ it.translation })

    Bundle().apply {
        putStringArrayList("texts", outText)
        putStringArrayList("sourceLanguages", outSourceLanguages)
        putStringArrayList("targetLanguages", outTargetLanguages)
        putStringArrayList("translations", outTranslations)
    }
}

/**
 * Credentials are read from GlobalTranslateApi on every call.
 */
private fun getServerAppKey() = GlobalTranslateApi.instance.getAppKey()
private fun getServerAppSecret() = GlobalTranslateApi.instance.getAppSecret()
