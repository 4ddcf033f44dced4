/*
 * Persists overlay state in the default MMKV store: two language tags and, per edit field, the
 * text it held before translation. Tag reads fall back to the prefer_overlay SharedPreferences
 * file and copy any value found there into MMKV, so later reads hit MMKV alone. The edit-field
 * writer and reader are paired through one key scheme.
 */
package com.cylerex.overlay.data

import android.content.Context
import android.content.SharedPreferences
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.overlay.service.nodeText
import com.tencent.mmkv.MMKV

private const val PREFER_NAME = "prefer_overlay"

private fun sharedPrefer(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE)
}

private const val KEY_OVERLAY_TEXT_LANGUAGE_TAG = "key_overlay_text_language_tag"
private const val KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG = "key_overlay_edit_text_language_tag"

fun writeOverlayTextLanguageTag(context: Context, languageTag: String) {
    MMKV.defaultMMKV().encode(KEY_OVERLAY_TEXT_LANGUAGE_TAG, languageTag)
}

fun writeOverlayEditTextLanguageTag(context: Context, languageTag: String) {
    MMKV.defaultMMKV().encode(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, languageTag)
}

/**
 * Lookup order is MMKV, then SharedPreferences (migrated on a hit), then defaultLanguageTag, which
 * may be null.
 */
fun readOverlayTextLanguageTag(context: Context, defaultLanguageTag: String? = null): String? {
    val languageTag = MMKV.defaultMMKV().decodeString(KEY_OVERLAY_TEXT_LANGUAGE_TAG)
    if (languageTag != null) {
        return languageTag
    }
    val storedLanguageTag = sharedPrefer(context).getString(KEY_OVERLAY_TEXT_LANGUAGE_TAG, null)
    return if (storedLanguageTag != null) {
        writeOverlayTextLanguageTag(context, storedLanguageTag)
        storedLanguageTag
    } else {
        defaultLanguageTag
    }
}

fun readOverlayEditTextLanguageTag(context: Context, defaultLanguageTag: String? = null): String? {
    val languageTag = MMKV.defaultMMKV().decodeString(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG)
    if (languageTag != null) {
        return languageTag
    }
    val storedLanguageTag = sharedPrefer(context).getString(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, null)
    return if (storedLanguageTag != null) {
        writeOverlayEditTextLanguageTag(context, storedLanguageTag)
        storedLanguageTag
    } else {
        defaultLanguageTag
    }
}

/**
 * 写入可编辑框状态内容
 */
fun writeEditNodeInfo(
    context: Context,
    text: String,
    translation: String,
    toLanguageTag: String,
    nodeInfo: AccessibilityNodeInfo
) {
    // The key joins resource id, translated text and target tag. For example, "app:id/input" +
    // "Hola" + "es" gives "app:id/inputHolaes", and the value stored is the untranslated text.
    val key = nodeInfo.viewIdResourceName + translation + toLanguageTag
    MMKV.defaultMMKV().encode(key, text)
}

/**
 * 读取可编辑框状态内容
 */

fun readEditNodeInfo(
    context: Context,
    nodeInfo: AccessibilityNodeInfo,
    toLanguageTag: String,
): String? {
    // The field's current text stands where the writer used the translation. Once the field shows
    // "Hola", the key matches and the original text comes back; any other text yields null.
    val key = nodeInfo.viewIdResourceName + nodeInfo.nodeText() + toLanguageTag
    return MMKV.defaultMMKV().decodeString(key)
}
