package com.cylerex.inner.media.projection.ui

import android.content.Context
import android.content.Intent

/**
 * NEW_TASK is required because the receiver may be a non-activity context such as a service.
 */
fun Context.showYouTobeDialog(){
    val intent = Intent(this,ProjectionPermissionActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}
