/*
 * Calling MainScopeProvider() returns a brand-new MainScope each time, never a shared instance.
 */
package com.cylerex.inner.overlay.view

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object MainScopeProvider : () -> CoroutineScope by { MainScope() }
