/*
 * Keeps overlay language tags and the text of edited fields in a private SharedPreferences file
 * named by PREFER_NAME. When a local language tag is null or empty, the readers look in the store
 * from KeyValue, copy any value they find into the local file and return it, or else return the
 * caller's default. Every public function here does nothing when ActivityManager.isUserAMonkey()
 * is true: writes are skipped and reads return the default or null.
 */
package com.cylerex.overlay.data

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.edit
import com.cylerex.overlay.service.nodeText
import com.cylerex.translate.kv.KeyValue

/**
 * 项目内部缓存，主要用来保存数据。
 */
private const val PREFER_NAME = "prefer_overlay"
private const val KEY_OVERLAY_TEXT_LANGUAGE_TAG = "key_overlay_text_language_tag"
private const val KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG = "key_overlay_edit_text_language_tag"

// input languageTag
fun writeOverlayTextLanguageTag(context: Context, language: String) {
    if(ActivityManager.isUserAMonkey()){
        return
    }
    sharedPrefer(context).edit {
        putString(KEY_OVERLAY_TEXT_LANGUAGE_TAG, language)
    }
}

fun writeOverlayEditTextLanguageTag(context: Context, languageTag: String) {
    if(ActivityManager.isUserAMonkey()){
        return
    }
    sharedPrefer(context).edit {
        putString(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, languageTag)
    }
}

fun readOverlayTextLanguageTag(context: Context, defaultLanguageTag: String? = null): String? {
    if(ActivityManager.isUserAMonkey()){
        return defaultLanguageTag
    }
    // The null default lets a missing key and an empty stored string both reach the fallback
    // branch through TextUtils.isEmpty.
    val language = sharedPrefer(context).getString(KEY_OVERLAY_TEXT_LANGUAGE_TAG, null)
    return if (TextUtils.isEmpty(language)) {
        // 本地为空时，从默认 SharedPreferences 中读取并回写
        try {
            val temp = if(ActivityManager.isUserAMonkey()){
                null
            }else{
                KeyValue.defaultSharedPrefer()?.getString(KEY_OVERLAY_TEXT_LANGUAGE_TAG, null)
            }
            if (temp == null || TextUtils.isEmpty(temp)) {
                defaultLanguageTag
            } else {
                // After the write-back, later reads are answered from the local file without
                // asking KeyValue.
                writeOverlayTextLanguageTag(context, temp)
                temp
            }
        } catch (e: Exception) {
            e.printStackTrace()
            defaultLanguageTag
        }
    } else {
        language
    }
}

fun readOverlayEditTextLanguageTag(context: Context, defaultLanguageTag: String? = null): String? {
    if(ActivityManager.isUserAMonkey()){
        return defaultLanguageTag
    }
    val language = sharedPrefer(context).getString(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, null)
    return if (TextUtils.isEmpty(language)) {
        try {
            val temp =  if(ActivityManager.isUserAMonkey()){
                null
            }else{
                KeyValue.defaultSharedPrefer()?.getString(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, null)
            }
            if (temp == null || TextUtils.isEmpty(temp)) {
                defaultLanguageTag
            } else {
                writeOverlayEditTextLanguageTag(context, temp)
                temp
            }
        } catch (e: Exception) {
            e.printStackTrace()
            defaultLanguageTag
        }
    } else {
        language
    }
}

fun writeEditNodeInfo(context: Context, text: String, translation: String,toLanguageTag:String, nodeInfo: AccessibilityNodeInfo) {
    // The parts are joined with no separator. For example, id "app:id/input", translation "Hello"
    // and tag "en" give "app:id/inputHelloen". A null viewIdResourceName becomes the text "null".
    val key = nodeInfo.viewIdResourceName + translation+toLanguageTag
    if(ActivityManager.isUserAMonkey()){
        return
    }
    sharedPrefer(context).edit {
        putString(key, text)
    }
}

fun readEditNodeInfo(context: Context, nodeInfo: AccessibilityNodeInfo,toLanguageTag: String): String? {
    val nodeText = nodeInfo.nodeText()
    // This key uses the node's current text. It matches an entry from writeEditNodeInfo when the
    // node now shows the translation passed there with the same tag, and then returns the original
    // text.
    val key = nodeInfo.viewIdResourceName + nodeText+toLanguageTag
    if(ActivityManager.isUserAMonkey()){
        return null
    }
    return sharedPrefer(context).getString(key, null)
}

private fun sharedPrefer(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE)
}
