/*
 * Creates a new MainScope, bound to the main dispatcher, per call.
 */
package com.cylerex.overlay.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

val mainScopeFactory: () -> CoroutineScope = { MainScope() }
