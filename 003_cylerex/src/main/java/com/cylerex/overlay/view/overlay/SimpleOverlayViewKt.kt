/*
 * Holds one constant string shared by the simple overlay code.
 */
package com.cylerex.overlay.view.overlay

const val BROADCAST_SIMPLE_CLICK = "broadcast_simple_click"
