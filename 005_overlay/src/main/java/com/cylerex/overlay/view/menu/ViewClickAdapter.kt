/*
 * Wraps a Kotlin function as a View.OnClickListener and passes the clicked view through.
 */
package com.cylerex.overlay.view.menu

import android.view.View

internal class ViewClickAdapter(private val function: (v: View) -> Unit) : View.OnClickListener {
  override fun onClick(view: View) = function(view)
}
