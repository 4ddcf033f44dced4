/*
 * One picker entry holding a nullable display name and a nullable language code.
 */
package com.cylerex.inner.overlay.lib.float_

data class LcLanguageBean(
    val name: String?,
    val code: String?
)
