/*
 * Translates the visible text of a set of accessibility nodes in one batch and opens a results
 * screen listing each text, its translation and the node's screen bounds. showMultiActivity runs
 * the work on an IO coroutine kept in multiJob: it shows a loading view, has parserNodeAndTrans
 * pack parallel text and language lists into a Bundle, passes it to the blocking Bundle-based
 * multiTranslate, and opens the results activity only if the job is still active.
 * cancelMultiTranslate cancels that shared job and broadcasts a finish action. The language
 * helpers prefer GlobalTranslateApi's values, then shared preferences, and skip storage while a
 * monkey test drives the UI.
 */
package com.cylerex.inner.overlay.translate

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.media.projection.ui.startMultiTranslateActivity
import com.cylerex.inner.media.projection.widget.markHideLoadingView
import com.cylerex.inner.overlay.language.identifierLanguage
import com.cylerex.inner.overlay.service.nodeText
import com.cylerex.inner.overlay.view.FloatingManager
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.tengine.MultiTransModel
import com.cylerex.tengine.multiTranslate
import com.cylerex.translate.kv.KeyValue
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

private const val KEY_LANGUAGE_FROM = "KEY_LANGUAGE_FROM"
private const val KEY_LANGUAGE_TO = "KEY_LANGUAGE_TO"

/**
 * Shared handle to the running batch: set when showMultiActivity launches and cleared at the end
 * of the job body, so cancelMultiTranslate can reach it.
 */
var multiJob: Job? = null

@RequiresApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
fun Context.showMultiActivity(nodes: Set<AccessibilityNodeInfo>) {
    multiJob = CoroutineScope(Dispatchers.IO).launch {
        withContext(Dispatchers.Main) { showLoadingIndicator(this@showMultiActivity) }
        // Starts a child that waits alongside the node batch until the job is cancelled, then hides
        // the loading view and clears multiJob.
        val task = async { awaitUntilCancelled(this@showMultiActivity) }
        task.start()

        val list = this@showMultiActivity.parserNodeAndTrans(nodes)
        if (list.isEmpty()) {
            withContext(Dispatchers.Main) { showTranslateFailure(this@showMultiActivity) }
        } else {
            // If cancelMultiTranslate ran during translation, the results screen is not opened.
            if (isActive) {
                this@showMultiActivity.startMultiTranslateActivity(list, false, true)
            }
        }

        // Reached on both the empty and non-empty branches, so the loading view is hidden either
        // way.
        this@showMultiActivity.markHideLoadingView()
        multiJob = null
    }
}

fun lastFromLanguage(): String? {
    var lastLanguage = GlobalTranslateApi.sourceLanguage
    if (!lastLanguage.isNullOrEmpty()) return lastLanguage

    // isUserAMonkey is true while a monkey test drives the UI, so preferences are not read and the
    // function returns null. An empty stored value also gives null, so callers never get "".
    lastLanguage = if (ActivityManager.isUserAMonkey()) "" else KeyValue.defaultSharedPrefer()?.getString(KEY_LANGUAGE_FROM, "")
    if (!lastLanguage.isNullOrEmpty()) return lastLanguage
    return null
}

fun lastTargetLanguage(): String? {
    var lastLanguage = GlobalTranslateApi.targetLanguage
    if (!lastLanguage.isNullOrEmpty()) return lastLanguage

    lastLanguage = if (ActivityManager.isUserAMonkey()) "" else KeyValue.defaultSharedPrefer()?.getString(KEY_LANGUAGE_TO, "")
    if (!lastLanguage.isNullOrEmpty()) return lastLanguage
    return null
}

/**
 * Stores the receiver as the last source language. It does nothing under a monkey test, and apply
 * writes asynchronously.
 */
fun String.setLastFromLanguage() {
    if (!ActivityManager.isUserAMonkey()) {
        KeyValue.defaultSharedPrefer()?.edit()?.putString(KEY_LANGUAGE_FROM, this)?.apply()
    }
}

fun String.setLastTargetLanguage() {
    if (!ActivityManager.isUserAMonkey()) {
        KeyValue.defaultSharedPrefer()?.edit()?.putString(KEY_LANGUAGE_TO, this)?.apply()
    }
}

/**
 * Unlike lastFromLanguage, this ignores preferences and falls back to English's code "en" instead
 * of null.
 */
fun multiFromLanguage(): String {
    return GlobalTranslateApi.sourceLanguage ?: Locale.ENGLISH.language
}

fun multiTargetLanguage(): String {
    return GlobalTranslateApi.targetLanguage ?: Locale.ENGLISH.language
}

@RequiresApi(android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
private suspend fun Context.parserNodeAndTrans(nodes: Set<AccessibilityNodeInfo>): ArrayList<MultiViewItem> {
    // The three lists are parallel: index i refers to the i-th node in the set's iteration order.
    val texts = ArrayList<String>()
    val sls = ArrayList<String?>()
    val tls = ArrayList<String>()
    nodes.forEach {
        var text = it.nodeText().toString().trim()
        texts.add(text)

        var sourceLanguage = text.identifierLanguage()
        sls.add(sourceLanguage)
    }

    val targetLanguage = multiTargetLanguage()
    // Every node gets the same target. For example, 3 nodes with target "fr" give tls = [fr, fr,
    // fr].
    repeat(nodes.size) { tls.add(targetLanguage) }
    val data = Bundle().apply {
        putStringArrayList("texts", texts)
        putStringArrayList("sourceLanguages", sls)
        putStringArrayList("targetLanguages", tls)
    }

    // Falls back to FloatingManager.application when applicationContext is not an Application.
    val application = applicationContext as? Application ?: FloatingManager.application
    // Resolves to the Bundle overload below, which blocks this IO thread until the batch returns.
    val r = multiTranslate(application, data)
    // A missing output list yields an empty result, which showMultiActivity reports as a failure.
    val outTexts = r.getStringArrayList("texts") ?: return ArrayList()
    val outTranslations = r.getStringArrayList("translations") ?: return ArrayList()

    // Output entry i is matched with the i-th node in the set's iteration order.
    return nodes.mapIndexed { index, node ->
        val text = outTexts[index] ?: ""
        val trans = outTranslations[index] ?: ""
        // status 1: translated, -1: no translation
        MultiViewItem(text, trans, if (!TextUtils.isEmpty(trans)) MultiViewItem.TRANSLATE_STATUS_SUCCESS else MultiViewItem.TRANSLATE_STATUS_FAILURE, Rect().also {
            node.getBoundsInScreen(it)
        })
    } as ArrayList<MultiViewItem>
}

fun Context.cancelMultiTranslate() {
    multiJob?.cancel("cancel multi translate")
    // The broadcast is sent even when no job was running.
    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"))
}

/**
 * Reads "texts", an optional "sourceLanguages" list and "targetLanguages". It returns those keys
 * plus "translations", each built from the result models in result order. If texts or
 * targetLanguages is missing, it returns an empty Bundle.
 */
fun multiTranslate(application: Application, bundle: Bundle): Bundle {
    return runBlocking {
        var texts = bundle.getStringArrayList("texts")
        var sourceLanguages = bundle.getStringArrayList("sourceLanguages")
        var targetLanguages = bundle.getStringArrayList("targetLanguages")
        if (texts != null && targetLanguages != null) {

            // Without a sourceLanguages list, every model gets a null source language.
            val models = texts.mapIndexed { index, s ->
                MultiTransModel(sourceLanguages?.get(index), targetLanguages[index], s)
            }
            val result = multiTranslate(
                application.applicationContext, models,
                getServerAppKey(),
                getServerAppSecret(), false
            )

            val outTexts = ArrayList<String>()
            val outSourceLanguages = ArrayList<String>()
            val outTargetLanguages = ArrayList<String>()
            val outTranslations = ArrayList<String>()
            result.mapTo(outTexts) { it.text }
            result.mapTo(outSourceLanguages) { it.sourceLanguage }
            result.mapTo(outTargetLanguages) { it.targetLanguage }
            result.mapTo(outTranslations) { it.translation }

            return@runBlocking Bundle().apply {
                putStringArrayList("texts", outTexts)
                putStringArrayList("sourceLanguages", outSourceLanguages)
                putStringArrayList("targetLanguages", outTargetLanguages)
                putStringArrayList("translations", outTranslations)
            }
        } else {
            return@runBlocking Bundle()
        }
    }
}

/**
 * The app key and secret are read from GlobalTranslateApi on each call.
 */
private fun getServerAppKey(): String {
    return GlobalTranslateApi.appKey
}

private fun getServerAppSecret(): String {
    return GlobalTranslateApi.appSecret
}
