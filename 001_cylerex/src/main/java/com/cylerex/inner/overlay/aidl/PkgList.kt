package com.cylerex.inner.overlay.aidl

/**
 * The binder checks this list for screenshot access, and startGlobalTranslate checks it in the
 * caller.
 */
class PkgList {
    companion object {

        private const val SP_PKG = "com.transsion.smartpanel"

        // 允许调用截图 API 的 App 名单
        val screenShotWhiteList = arrayOf(SP_PKG)
    }
}
