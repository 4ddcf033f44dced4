/*
 * Factory value that builds a new ResultFloatHelper on each call.
 */
package com.cylerex.inner.overlay.lib.float_

internal val ResultFloatHelperInstance: () -> ResultFloatHelper = { ResultFloatHelper() }
