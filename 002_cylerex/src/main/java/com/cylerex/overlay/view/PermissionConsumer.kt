package com.cylerex.overlay.view

import android.util.Log
import com.cylerex.overlay.tools.requestAccessPermission
import io.reactivex.functions.Consumer

internal class PermissionConsumer<T>(private val container: FloatingContainer): Consumer<Int> {
    /**
     * A null value or any code other than 5000 is ignored, so only that one event triggers the
     * permission request.
     */
    override fun accept(it: Int?) {
        // 5000 is the event code that asks for the accessibility permission
        if (it == 5000) {
            Log.d("cjslog", "ask permission")
            requestAccessPermission(container.context)
        }
    }
}
