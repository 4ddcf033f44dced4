/*
 * Holds the possibly null package and class names of an activity.
 */
package com.cylerex.overlay.data

data class ActivityChangedEvent(val packageName: String?, val className: String?)
