/*
 * Produces a screen capture as a Bitmap by delegating to JavaReflectionUtils. A smart-panel
 * capture is tried first, and only when it returns null does the code fall back to a capture path
 * chosen by API level, sized from the context's screen width and height.
 */
package com.cylerex.inner.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.RequiresApi
import com.cylerex.inner.overlay.view.menu.getScreenHeight
import com.cylerex.inner.overlay.view.menu.getScreenWidth
import com.cylerex.inner.util.JavaReflectionUtils

class ScreenShotSystem {

    /**
     * Captures the screen, trying the smart panel first and then the system screenshot for the current API level.
     */
    fun screenshot(context: Context): Bitmap? {
        var bmp = JavaReflectionUtils.screenshotSmartPanel(context)
        if (bmp != null) return bmp
        // Only the fallback bitmaps are marked opaque with setHasAlpha(false); a smart-panel
        // bitmap returns earlier and keeps its alpha setting as delivered.
        bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) screenshotQ(context)?.also {
            it.setHasAlpha(false)
        } else {
            screenshotNormal(context)?.also {
                it.setHasAlpha(false)
            }
        }
        return bmp
    }


    private fun screenshotNormal(context: Context): Bitmap? {
        return JavaReflectionUtils.screenshotLow(context.getScreenWidth(), context.getScreenHeight())
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun screenshotQ(context: Context): Bitmap? {
        return JavaReflectionUtils.screenshotQ(
                context.getScreenWidth(),
                context.getScreenHeight(),
                true
        )
    }


}
