package com.cylerex.overlay.view

import android.view.accessibility.AccessibilityNodeInfo

import java.util.LinkedHashSet

/**
 * Refresh currently presented nodes with given set of nodes.
 */
fun MultiOverlayView.refreshOverlays(nodeSet: LinkedHashSet<AccessibilityNodeInfo?>) {
    // Removal must come first so old overlays are not left beside the new ones.
    removeOverlayViews()
    addOverlayViews(nodeSet)
}
