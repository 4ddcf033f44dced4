/*
 * Function reference that creates a new MainScope on each call.
 */
package com.cylerex.inner.overlay.view.overlay

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

internal val MAIN_SCOPE_FUN: () -> CoroutineScope = ::MainScope
