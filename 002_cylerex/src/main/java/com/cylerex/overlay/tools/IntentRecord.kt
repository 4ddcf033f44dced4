package com.cylerex.overlay.tools

import android.content.Context
import android.util.Log

/**
 * Remembers whether the floating button was last marked open. It reads false until markOpenIntent
 * has run.
 */
object IntentRecord {
    const val INTENT_RECORD = "intent_record"
    const val INTENT_FLOAT_BTN_OPEN = "intent_float_btn_open"

    fun markOpenIntent(context: Context) {
        Log.d("cjslog","markOpenIntent")
        val sp = context.getSharedPreferences(INTENT_RECORD, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putBoolean(INTENT_FLOAT_BTN_OPEN, true)
        // apply() writes to disk asynchronously. getFloatIntent in the same process still sees the
        // new value at once.
        edit.apply()
    }

    fun markCloseIntent(context: Context) {
        Log.d("cjslog","markCloseIntent")
        val sp = context.getSharedPreferences(INTENT_RECORD, Context.MODE_PRIVATE)
        val edit = sp.edit()
        edit.putBoolean(INTENT_FLOAT_BTN_OPEN, false)
        edit.apply()
    }

    fun getFloatIntent(context: Context): Boolean {
        val sp = context.getSharedPreferences(INTENT_RECORD, Context.MODE_PRIVATE)
        return sp.getBoolean(INTENT_FLOAT_BTN_OPEN, false)
    }

}
