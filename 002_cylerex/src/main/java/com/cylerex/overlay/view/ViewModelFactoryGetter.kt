/*
 * Supplies the activity's default ViewModel factory as a no-argument function object, read on each
 * invocation.
 */
package com.cylerex.overlay.view

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryGetter(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
