// Stand-in for the client of the proprietary cloud OCR + translation SDK com.hiservice (authenticated
// with the app key and secret): a plain handle that com.hiservice.textrecognize and
// com.hiservice.translate extend; nothing is sent anywhere.
package com.hiservice.core

import android.content.Context

class HaveFun private constructor() {
    companion object {
        /** The key and secret are not checked: the stand-ins behind this client run on the machine. */
        fun initialization(context: Context, appKey: String, appSecret: String): HaveFun? = HaveFun()
    }
}
