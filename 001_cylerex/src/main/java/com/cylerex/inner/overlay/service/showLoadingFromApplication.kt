/*
 * Shows the loading view through the application. AccessService calls this on Main before
 * collecting nodes.
 */
package com.cylerex.inner.overlay.service

import com.cylerex.inner.media.projection.widget.showLoadingView

internal fun AccessService.showLoadingFromApplication() {
    application.showLoadingView()
}
