package com.cylerex.inner.overlay.view.overlay

/**
 * Broadcast action string; senders and receivers must use this exact value.
 */
const val BROADCAST_SIMPLE_CLICK = "broadcast_simple_click"
