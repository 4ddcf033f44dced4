package com.cylerex.overlay.language

import android.content.Context
import java.util.Locale

/**
 * Being inline, callers pass onNext without allocating a lambda object.
 */
inline fun showLanguageListDialog(context: Context, onNext: (locale: Locale) -> Unit) {
    // Currently does nothing; onNext is never invoked.
}
