/*
 * Wraps a Kotlin lambda as a View.OnClickListener, passing the clicked view through unchanged.
 */
package com.cylerex.overlay.view.menu

import android.view.View

internal class FloatingMenuOnClickAdapter(private val function:(View?) -> Unit) : View.OnClickListener {

    override fun onClick(view: View?) {
        function.invoke(view)
    }
}
