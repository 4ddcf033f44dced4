package com.cylerex.inner.overlay.tools

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Reading the active network requires the ACCESS_NETWORK_STATE permission.
 */
fun Context.isNetworkConnected(): Boolean {
    val mConnectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val mNetworkInfo = mConnectivityManager.activeNetworkInfo
    // Counts as connected only when network info exists and is both available and connected.
    return mNetworkInfo != null && mNetworkInfo.isAvailable && mNetworkInfo.isConnected
}

/**
 * Resolves the colour through the view's own context, so that context's theme applies.
 */
fun TextView.setTextColorResource(@ColorRes colorRes: Int) = setTextColor(ContextCompat.getColor(context, colorRes))
