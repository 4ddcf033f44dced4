package com.cylerex.inner.overlay.aidl

/**
 * Aidl 访问请求结果反馈的 Callback
 */
interface IFunCallback {
    /**
     * Receives false on every failure path, including checks that run before any bind.
     */
    fun result(success: Boolean)
}
