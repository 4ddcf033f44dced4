package com.cylerex.inner.media.projection.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.os.Build
import android.view.View
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager
import androidx.core.view.ViewCompat

private const val EXTRA_NODES = "nodes"
private const val EXTRA_CROPED_STATUS_BAR = "isCropStatusBar"
private const val EXTRA_ORIENTATION_PORTRAIT = "orientation_portrait"
private const val EXTRA_ACCESSIBILITY_FROM = "is_accessibility_from"
private const val BROADCAST_ACTION_FLOATING_EXIT_MULTI =
    "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"
const val BROADCAST_ACTION_FLOATING_FINISH_MULTI =
    "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"

fun Context.startMultiTranslateActivity(
    nodes: ArrayList<MultiViewItem>,
    isCropStatusBar : Boolean = false,
    isFromAccessibility: Boolean = false
) {
    val intent = Intent(this, MultiTranslateActivity::class.java).apply {
        putExtra(EXTRA_NODES, nodes)
        putExtra(EXTRA_CROPED_STATUS_BAR, isCropStatusBar)
        putExtra(EXTRA_ACCESSIBILITY_FROM, isFromAccessibility)
        // Orientation is captured from the calling context at launch time.
        putExtra(EXTRA_ORIENTATION_PORTRAIT, isOrientationPortrait())
        // Needed when starting from a non-Activity context such as a service.
        addFlags(FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent);
}

/**
 * @param isLight Whether to change to dark status bar icon color.
 */
fun Activity.setDarkStatusBar(isLight: Boolean) {
    val window = window ?: return
    val decorView = window.decorView

    // API 31 and above use the platform insets controller; the mask limits the change to the light
    // status bar flag.
    if (Build.VERSION.SDK_INT >= 31) {
        val appearance = if (isLight)
            APPEARANCE_LIGHT_STATUS_BARS else 0
        window.insetsController?.setSystemBarsAppearance(
            appearance,
            APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        val windowInsetsControllerCompat = ViewCompat.getWindowInsetsController(decorView)
        if (windowInsetsControllerCompat != null) {
            windowInsetsControllerCompat.isAppearanceLightStatusBars = isLight
        } else {
            // Android M
            if (isLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
}

internal fun Context.isDarkTheme(): Boolean {
    // The night bits are masked out first, because uiMode also carries the UI mode type.
    return resources.configuration.uiMode and UI_MODE_NIGHT_MASK == UI_MODE_NIGHT_YES
}

internal fun Context.isOrientationPortrait(): Boolean {
    return resources.configuration.orientation == ORIENTATION_PORTRAIT
}
