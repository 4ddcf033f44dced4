/*
 * Holds the service class name and package used for cross-app binding.
 */
package com.cylerex.inner.overlay.aidl

class AidlServiceHelper {
    companion object {
        internal val HT_AIDL_SERVICE_NAME: String = FullTranslateService::class.java.name
        const val HT_PKG_NAME = "com.zaz.translate"
    }
}
