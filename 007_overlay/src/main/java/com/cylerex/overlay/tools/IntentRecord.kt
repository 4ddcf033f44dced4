/*
 * Persists one boolean in a private SharedPreferences file: whether the floating button was last
 * marked open. The mark methods write it, and getFloatIntent reads it back.
 */
package com.cylerex.overlay.tools

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object IntentRecord {

    const val INTENT_RECORD = "intent_record"
    const val INTENT_FLOAT_BTN_OPEN = "intent_float_btn_open"


    fun markOpenIntent(context: Context) {
        // SharedPreferencesFile SharedPreference文件名
        // Context.MODE_PRIVATE - 表示这个文件只能被自己的应用访问
        var sp : SharedPreferences
        Log.d("cjslog", "markOpenIntent")
        sp = context.getSharedPreferences(INTENT_RECORD,
            Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean(INTENT_FLOAT_BTN_OPEN, true)
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // an immediate read sees the new value.
        editor.apply()
    }

    fun markCloseIntent(context: Context) {
        var sp : SharedPreferences
        Log.d("cjslog", "markCloseIntent")
        sp = context.getSharedPreferences(INTENT_RECORD,
            Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putBoolean(INTENT_FLOAT_BTN_OPEN, false)
        editor.apply()
    }

    fun getFloatIntent(context: Context): Boolean {
        var sp : SharedPreferences
        sp = context.getSharedPreferences(INTENT_RECORD,
            Context.MODE_PRIVATE)
        // Returns false when neither mark method has ever run.
        return sp.getBoolean(INTENT_FLOAT_BTN_OPEN, false)
    }
}
