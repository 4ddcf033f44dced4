/*
 * Factory that creates a new MainScope for AccessService's coroutines.
 */
package com.cylerex.inner.overlay.service

import kotlinx.coroutines.MainScope

internal val AccessServiceMainScope = { MainScope() }
