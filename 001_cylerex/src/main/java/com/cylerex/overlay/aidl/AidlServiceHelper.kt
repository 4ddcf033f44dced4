/*
 * Constants naming the companion package, its exported AIDL service class and its bind action.
 */
package com.cylerex.overlay.aidl

class AidlServiceHelper {

    companion object {
        const val HT_PKG_NAME = "com.zaz.translate"
        const val HT_AIDL_SERVICE_NAME = "com.cylerex.overlay.aidl.AIDLService"
        const val HT_PKG_NAME_ACTION = "com.zaz.translate.overlay"
    }

}
