/*
 * Persists the overlay's language choices, a per-field record of original text keyed by its
 * translation, and a tip flag in the default store from KeyValue. Every read and write first
 * checks ActivityManager.isUserAMonkey(); under a monkey test, writes do nothing and reads return
 * their default. Each language write then passes both current tags to
 * FloatingManager.changeLanguage, reading the other tag back from storage. A null store makes
 * writes no-ops and reads null, except readShowTips1.
 */
package com.cylerex.overlay.data

import android.app.ActivityManager
import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.overlay.service.nodeText
import com.cylerex.overlay.view.FloatingManager
import com.cylerex.translate.kv.KeyValue

private const val PREFER_NAME = "prefer_overlay"

private const val KEY_OVERLAY_TEXT_LANGUAGE_TAG = "key_overlay_text_language_tag"

private const val KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG = "key_overlay_edit_text_language_tag"

private const val KEY_SHOW_TIPS1 = "key_show_tips1"

private fun sharedPrefer(context: Context) =
    context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE)

/**
 * 保存 悬浮窗口的 原始文本 翻译语言
 */
fun writeOverlayTextLanguageTag(context: Context, languageTag: String) {
    // Returning here also skips the FloatingManager update below.
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.defaultSharedPrefer()?.edit()?.putString(KEY_OVERLAY_TEXT_LANGUAGE_TAG, languageTag)
        ?.apply()

    // The edit-text tag is read with no default, so it may be null here.
    FloatingManager.changeLanguage(
        languageTag,
        readOverlayEditTextLanguageTag(context)
    )
}

/**
 * 保存 悬浮窗口的 输入框文本 翻译语言
 */
fun writeOverlayEditTextLanguageTag(context: Context, languageTag: String) {
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.defaultSharedPrefer()?.edit()?.putString(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, languageTag)
        ?.apply()
    FloatingManager.changeLanguage(
        readOverlayTextLanguageTag(context),
        languageTag
    )
}

/**
 * 获取 悬浮窗口的 原始文本 翻译语言
 */
fun readOverlayTextLanguageTag(context: Context, defaultLanguageTag: String? = null): String? {
    if (ActivityManager.isUserAMonkey()) return defaultLanguageTag
    return KeyValue.defaultSharedPrefer()?.getString(
        KEY_OVERLAY_TEXT_LANGUAGE_TAG,
        defaultLanguageTag
    )
}


/**
 * 获取 悬浮窗口的 输入框文本 翻译语言
 */
fun readOverlayEditTextLanguageTag(context: Context, defaultLanguageTag: String? = null): String? {
    if (ActivityManager.isUserAMonkey()) return defaultLanguageTag
    return KeyValue.defaultSharedPrefer()?.getString(
        KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG,
        defaultLanguageTag
    )
}


//单个文本框的内容
fun writeEditNodeInfo(
    context: Context,
    text: String,
    translation: String,
    toLanguageTag: String,
    nodeInfo: AccessibilityNodeInfo,
) {
    // The key joins the field id, the translated text and the target tag, and the original text is
    // the value; e.g. id "app:id/input", translation "Hola" and tag "es" give key
    // "app:id/inputHolaes" mapping to "Hello". A null id becomes "null" in the key.
    val key = "${nodeInfo.viewIdResourceName}$translation$toLanguageTag"
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.defaultSharedPrefer()?.edit()?.putString(key, text)?.apply()
}

//单个文本框的内容
fun readEditNodeInfo(
    context: Context,
    nodeInfo: AccessibilityNodeInfo,
    toLanguageTag: String,
): String? {
    // Once the field shows the translation, its current text rebuilds the key written by
    // writeEditNodeInfo, so this returns the original text, or null if none was saved.
    val text = nodeText(nodeInfo)
    val key = "${nodeInfo.viewIdResourceName}$text$toLanguageTag"
    if (ActivityManager.isUserAMonkey()) return null
    return KeyValue.defaultSharedPrefer()?.getString(key, null)
}

/**
 * 是否显示提示 1
 */
fun writeShowTips1(showTips: Boolean) {
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.defaultSharedPrefer()?.edit()?.putBoolean(KEY_SHOW_TIPS1, showTips)?.apply()
}

/**
 * 是否显示提示 1
 */
fun readShowTips1(): Boolean {
    // Tips show by default, including when no store exists.
    if (ActivityManager.isUserAMonkey()) return true
    return KeyValue.defaultSharedPrefer()?.getBoolean(KEY_SHOW_TIPS1, true) ?: true
}
