/*
 * Adds the shared floating view to the window manager with the given params, then plays its show
 * animation; does nothing if the view is already attached.
 */
package com.cylerex.inner.overlay.view

import android.view.WindowManager

/**
 * 显示悬浮窗订阅者
 */
internal object ShowFloatingViewSubscriber: (WindowManager.LayoutParams) -> Unit {
    override fun invoke(params: WindowManager.LayoutParams) {
        if(!FloatingManager.isAttachedToWindow()){
            try{
                FloatingManager.windowManager.addView(FloatingManager.floatingView, params)
                // Runs only after addView returns; any exception from either call is printed and
                // not rethrown.
                FloatingManager.animShowFloatingView()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
    }
}
