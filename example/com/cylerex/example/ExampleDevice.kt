package com.cylerex.example

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.TextView
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.service.AccessService
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/* What the example's parts share in playing Android and the user: the texts on a screen, the
   windows the SDK added, the accessibility service the user turns on, the result screen. */

internal fun textViews(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
    else -> emptyList()
}

internal fun windows(wm: WindowManager): List<View> = Shadow.extract<ShadowWindowManagerImpl>(wm).views

/** The user turns on the SDK's accessibility service in the secure settings. */
internal fun turnAccessibilityOn(app: Application) {
    Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "${app.packageName}/${AccessService::class.java.name}")
}

/** Android connects an enabled accessibility service once it has created it. */
internal fun connect(service: AccessibilityService) {
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }.invoke(service)
}

/** The node tree Android gives an accessibility service for the host's screen. */
internal fun windowTree(host: Activity): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
    className = FrameLayout::class.java.name
    packageName = host.packageName
    isVisibleToUser = true
    textViews(host.findViewById(android.R.id.content))
        .forEach { shadowOf(this).addChild(it.createAccessibilityNodeInfo()) }
}

/** The translations the result screen draws, with where they stand on the screen. */
internal fun shown(result: Activity) = textViews(result.findViewById(R.id.result_layout)).map {
    val at = IntArray(2).also(it::getLocationOnScreen)
    "\"${it.text}\" at (${at[0]},${at[1]}) ${it.width}x${it.height}"
}

/** The result screen's language bar, source -> target. */
internal fun label(result: Activity) = listOf(R.id.ft_src_language, R.id.ft_dst_language)
    .joinToString(" -> ") { result.findViewById<TextView>(it).text }

internal fun print(part: String, title: String, items: List<String>) {
    println("$part: $title:")
    items.forEach { println("$part:   $it") }
}
