/*
 * Factory value returning a new LcLanguage for the source list.
 */
package com.cylerex.inner.overlay.lib.float_

internal val ResultFloatHelperMFromLcLanguage: () -> LcLanguage = { LcLanguage() }
