/*
 * Shows the shared loading view for the given context.
 */
package com.cylerex.inner.overlay.translate

import android.content.Context
import com.cylerex.inner.media.projection.widget.showLoadingView

fun showLoadingIndicator(context: Context) {
    context.showLoadingView()
}
