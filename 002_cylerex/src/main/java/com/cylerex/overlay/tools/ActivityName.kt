package com.cylerex.overlay.tools

/**
 * A null name never matches the activity white list.
 */
@JvmInline
value class ActivityName(val name:String?)
