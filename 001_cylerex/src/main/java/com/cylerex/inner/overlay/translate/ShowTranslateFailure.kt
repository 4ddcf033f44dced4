/*
 * Toasts an error chosen by network state, then cancels the multi-translate run.
 */
package com.cylerex.inner.overlay.translate

import android.content.Context
import android.widget.Toast
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.tools.isNetworkConnected

fun showTranslateFailure(context: Context) {
    // While connected this reports a translation error; while offline it reports a network error.
    val showText = if (context.isNetworkConnected()) {
        R.string.text_translating_error
    } else {
        R.string.network_error
    }
    Toast.makeText(context.applicationContext, showText, Toast.LENGTH_SHORT).show()
    context.cancelMultiTranslate()
}
