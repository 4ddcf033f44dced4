// Stand-in for the host app's logging function com.zaz.translate.log.log: writes to the Android log.
package com.zaz.translate.log

import android.util.Log

fun log(isError: Boolean = false, tag: String = "HiTranslate", msg: String) {
    if (isError) Log.e(tag, msg) else Log.d(tag, msg)
}
