/*
 * Retranslation listener; ApiImpl calls onStartTranslate first, then onDoneTranslate(false, null)
 * when no util exists.
 */
package com.cylerex.inner

import androidx.annotation.WorkerThread
import com.cylerex.inner.media.projection.ui.MultiViewItem

public interface ITranslateCallback {
    @WorkerThread
    fun onStartTranslate()
    @WorkerThread
    fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?)
    @WorkerThread
    fun onCancel()
}
