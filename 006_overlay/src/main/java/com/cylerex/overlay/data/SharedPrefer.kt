/*
 * Persists the overlay's language tags and per-field edit text through KeyValue's default store,
 * with a private SharedPreferences file used only as a legacy source for the tags. Every read and
 * write returns early, with the default or null, when ActivityManager.isUserAMonkey() reports an
 * automated test run.
 */
package com.cylerex.overlay.data

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.view.accessibility.AccessibilityNodeInfo
import com.cylerex.overlay.service.nodeText

private const val PREFER_NAME = "prefer_overlay"

private const val KEY_OVERLAY_TEXT_LANGUAGE_TAG = "key_overlay_text_language_tag"
private const val KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG = "key_overlay_edit_text_language_tag"


/**
 * Read only as a fallback by the two tag readers below.
 */
private fun sharedPrefer(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE)
}

fun writeOverlayTextLanguageTag(context: Context, languageTag: String) {
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.put(KEY_OVERLAY_TEXT_LANGUAGE_TAG, languageTag)
}

fun writeOverlayEditTextLanguageTag(context: Context, languageTag: String) {
    if (ActivityManager.isUserAMonkey()) return
    KeyValue.put(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, languageTag)
}

fun readOverlayTextLanguageTag(context: Context, defaultLanguageTag: String? = null): String? {
    if (ActivityManager.isUserAMonkey()) return defaultLanguageTag
    // Falls back to the legacy SharedPreferences value and migrates it into KeyValue
    return KeyValue.get<String>(KEY_OVERLAY_TEXT_LANGUAGE_TAG) ?: kotlin.run {
        sharedPrefer(context).getString(KEY_OVERLAY_TEXT_LANGUAGE_TAG, null)
            ?.apply {
                writeOverlayTextLanguageTag(context, this)
            }
    } ?: defaultLanguageTag
}

fun readOverlayEditTextLanguageTag(
    context: Context,
    defaultLanguageTag: String? = null
): String? {
    if (ActivityManager.isUserAMonkey()) return defaultLanguageTag
    return KeyValue.get<String>(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG)
        ?: kotlin.run {
            sharedPrefer(context).getString(
                KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG,
                null
            )?.apply {
                writeOverlayEditTextLanguageTag(context, this)
            }
        } ?: defaultLanguageTag
}


fun writeEditNodeInfo(
    context: Context,
    text: String,
    translation: String,
    toLanguageTag: String,
    nodeInfo: AccessibilityNodeInfo
) {
    // The key joins the view id, the translated text and the target tag with no separator, e.g.
    // "app:id/input" + "hola" + "es" gives "app:id/inputholaes".
    val key = "${nodeInfo.viewIdResourceName}$translation$toLanguageTag"
    if (ActivityManager.isUserAMonkey()) return
    // The original text is stored under that key.
    KeyValue.put(key, text)
}

fun readEditNodeInfo(
    context: Context,
    nodeInfo: AccessibilityNodeInfo,
    toLanguageTag: String
): String? {
    val nodeText = nodeText(nodeInfo)
    // The key is built from the node's current text, so a lookup hits when the field now shows the
    // translation that was saved with writeEditNodeInfo.
    val key = "${nodeInfo.viewIdResourceName}$nodeText$toLanguageTag"
    if (ActivityManager.isUserAMonkey()) return null
    return KeyValue.get(key)
}
