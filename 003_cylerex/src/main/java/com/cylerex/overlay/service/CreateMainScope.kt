/*
 * Gives AccessService a coroutine scope bound to the main dispatcher.
 */
package com.cylerex.overlay.service

import kotlinx.coroutines.MainScope

private fun AccessService.createMainScope() = MainScope()
