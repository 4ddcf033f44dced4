package com.cylerex.overlay.tools

import com.cylerex.overlay.data.ActivityChangedEvent

/**
 * Entries are exact, case-sensitive package names.
 */
val WHITE_LIST_PACKAGE = arrayListOf<String>(
    "com.google.android.youtube",
    "com.facebook.lite",
    "com.innersloth.spacemafia",
    "com.tgc.sky.android"
)
val WHITE_LIST_ACTIVITY = arrayListOf<String>(
    "com.unity3d.player.UnityPlayerActivity",
    "com.qidian.Int.reader.QDReaderActivity"
)
/**
 * A null event is never whitelisted. Only the event's package is compared, never its activity.
 */
fun isInsideWhiteList(info: ActivityChangedEvent?): Boolean {
    if(info == null) return false
    return WHITE_LIST_PACKAGE.contains(info.packageName)
}

fun isInsideWhiteList(activityName: ActivityName): Boolean {
    if(activityName.name == null) return false
    return WHITE_LIST_ACTIVITY.contains(activityName.name)
}
fun isInsideWhiteList(packageName: PackageName): Boolean {
    if(packageName.name == null) return false
    return WHITE_LIST_PACKAGE.contains(packageName.name)
}
