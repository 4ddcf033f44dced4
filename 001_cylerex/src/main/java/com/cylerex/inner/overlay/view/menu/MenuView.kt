/*
 * Full-screen overlay container that hands Back key presses to an optional callback. On
 * configuration change it resizes its window to the current screen size, recenters the floating
 * menu child, and then resets the floating default position.
 */
package com.cylerex.inner.overlay.view.menu

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.view.floatingResetDefaultPosition

class MenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

  var setOnBackClickListener: (() -> Boolean)? = null

  override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
    // Back goes to the listener FloatingMenu sets; other keys dispatch as usual.
    if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
      // The callback's return value decides whether Back is consumed; with no callback set, Back
      // falls through to normal dispatch.
      return setOnBackClickListener?.invoke() ?: super.dispatchKeyEvent(event)
    }
    return super.dispatchKeyEvent(event)
  }

  override fun onConfigurationChanged(newConfig: Configuration?) {
    super.onConfigurationChanged(newConfig)
    updateParams()
    context.floatingResetDefaultPosition()
  }

  private fun updateParams() {
    val floatingMenu = findViewById<View>(R.id.floating_menu)
    // The cast assumes this view was added through WindowManager; other layout params would throw
    // here.
    val params = layoutParams as WindowManager.LayoutParams
    val point = context.getSize()
    params.width = point.x
    params.height = point.y
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    try {
      wm.updateViewLayout(this, params)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    val dp276 = resources.getDimension(R.dimen.dp276).toInt()
    // Centers horizontally: a 1080 px width and an 828 px dimension give x = 126.
    val endX: Float = (point.x - dp276).toFloat() / 2
    // Puts the menu a third of the free height from the top: 1920 and 828 give y = 364.
    val endY = (point.y - dp276) / 3f
    floatingMenu.x = endX
    floatingMenu.y = endY
  }
}
