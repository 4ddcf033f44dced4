/*
 * Reports chosen source and target codes; both methods default to doing nothing.
 */
package com.cylerex.inner.overlay.lib.float_

interface ILanguageSelectedCallback {
    fun onSelectedFrom(languageCode: String) {
    }

    fun onSelectedTo(languageCode: String) {
    }
}
