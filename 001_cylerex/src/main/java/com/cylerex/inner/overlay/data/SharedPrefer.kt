/*
 * Stores overlay translation state in a private preference file: two language tags, plus the last
 * source and translated text entered in each identified view, keyed by that view's resource id.
 * Language-tag reads fall back to KeyValue and copy any non-empty value found there into the
 * private file, so later reads skip KeyValue. Every accessor of that file does nothing, or returns
 * its default or null, while the platform reports a monkey test run. A separate setup counter
 * lives in the default preferences instead.
 */
package com.cylerex.inner.overlay.data

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.cylerex.translate.kv.KeyValue
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray

private const val PREFER_NAME = "prefer_overlay"

private const val KEY_OVERLAY_TEXT_LANGUAGE_TAG = "key_overlay_text_language_tag"

private const val KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG = "key_overlay_edit_text_language_tag"

private const val KEY_ACCESSIBILITY_SERVICE_SETUP_COUNT =
    "key_accessibility_service_setup_count"

/**
 * Inline getter, so each use calls getSharedPreferences on the receiver context.
 */
private inline val Context.sharedPrefer: SharedPreferences
    get() = getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE)

fun Context.writeFirstLanguageTag(language: String) {
    if (ActivityManager.isUserAMonkey()) { //.Monkey跳过
        return
    }
    sharedPrefer.edit {
        putString(KEY_OVERLAY_TEXT_LANGUAGE_TAG, language)
    }
}

fun Context.writeSecondLanguageTag(languageTag: String) {
    if (ActivityManager.isUserAMonkey()) { //.Monkey跳过
        return
    }
    sharedPrefer.edit {
        putString(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, languageTag)
    }
}

/**
 * 1、读取第一个语言标签，为空时从KeyValue读取
 * 2、更新SharedPreferences
 */
fun Context.readFirstLanguageTag(defaultLanguageTag: String? = null): String? {
    if (ActivityManager.isUserAMonkey()) { //.Monkey跳过
        return defaultLanguageTag
    }
    var temp = sharedPrefer.getString(KEY_OVERLAY_TEXT_LANGUAGE_TAG, null)
    // An empty stored string counts as missing, so it also falls through to KeyValue.
    if (TextUtils.isEmpty(temp)) {
        try {
            temp = KeyValue.get<String>(KEY_OVERLAY_TEXT_LANGUAGE_TAG, null)
            if (temp == null || TextUtils.isEmpty(temp)) {
                return defaultLanguageTag
            }
            // Copying the value into the private file means the next call returns it from the
            // preferences directly.
            writeFirstLanguageTag(temp)
            return temp
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultLanguageTag
    }
    return temp
}

/**
 * 1、读取第二个语言标签，为空时从KeyValue读取
 * 2、更新SharedPreferences
 */
fun Context.readSecondLanguageTag(defaultLanguageTag: String? = null): String? {
    if (ActivityManager.isUserAMonkey()) { //.Monkey跳过
        return defaultLanguageTag
    }
    var temp = sharedPrefer.getString(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, null)
    if (TextUtils.isEmpty(temp)) {
        try {
            temp = KeyValue.get<String>(KEY_OVERLAY_EDIT_TEXT_LANGUAGE_TAG, null)
            if (temp == null || TextUtils.isEmpty(temp)) {
                return defaultLanguageTag
            }
            writeSecondLanguageTag(temp)
            return temp
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return defaultLanguageTag
    }
    return temp
}

/**
 * 写入所在界面identifier及在该界面最后一次 [sourceText]["原始文本值", "翻译文本值"]
 *
 * [identifier] == [nodeInfo.getViewIdResourceName]
 */
fun Context.writeEditNodeInfo(
    sourceText: String,
    targetText: String,
    nodeInfo: AccessibilityNodeInfo
) {
    val identifier = nodeInfo.viewIdResourceName
    // Views without a resource id have no key, so their text is never stored.
    if (TextUtils.isEmpty(identifier)) {
        return
    }
    if (ActivityManager.isUserAMonkey()) { //.Monkey跳过
        return
    }
    // Example: "hello" and "你好" become the string ["hello","你好"], source first.
    val jsonArray = buildJsonArray {
        add(sourceText)
        add(targetText)
    }.toString()
    sharedPrefer.edit {
        remove(identifier)
        putString(identifier, jsonArray)
    }
}

/**
 * 读取所在界面[nodeInfo]
 */
fun Context.readEditNodeInfo(nodeInfo: AccessibilityNodeInfo): String? {
    val identifier = nodeInfo.viewIdResourceName
    if (TextUtils.isEmpty(identifier)) {
        return null
    }
    if (ActivityManager.isUserAMonkey()) { //.Monkey跳过
        return null
    }
    // Returns the raw JSON array string written above, or null if none; callers parse it
    // themselves.
    return sharedPrefer.getString(identifier, null)
}

// Increments and returns the number of times setup has been started for this application.
fun Context.updateAccessibilityServiceSetupCount() : Int {
    val prefer = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    // A missing key reads as 0, so the first call stores and returns 1.
    val setupCount = prefer.getInt( KEY_ACCESSIBILITY_SERVICE_SETUP_COUNT, 0 ) + 1
    // The edit extension applies asynchronously by default, but the in-memory value updates at
    // once for later reads.
    prefer.edit{
        putInt(  KEY_ACCESSIBILITY_SERVICE_SETUP_COUNT, setupCount )
    }
    return setupCount
}

/**
 * Reads without incrementing; it is 0 until the update function has run once.
 */
fun Context.getAccessibilityServiceSetupCount() : Int {
    val prefer = PreferenceManager.getDefaultSharedPreferences(applicationContext)
    return prefer.getInt( KEY_ACCESSIBILITY_SERVICE_SETUP_COUNT, 0 )
}
