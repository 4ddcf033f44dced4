/*
 * Returns the activity's ViewModelStore on each call, wherever a () -> ViewModelStore function is
 * expected.
 */
package com.cylerex.overlay.view

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreGetter(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
