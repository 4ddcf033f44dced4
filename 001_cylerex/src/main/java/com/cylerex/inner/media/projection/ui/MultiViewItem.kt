/*
 * Parcelable OCR item carried in the start intent and held by the view model: the recognized text,
 * its translation, a status of 1 for success or -1 for failure, and its screen rect.
 */
package com.cylerex.inner.media.projection.ui

import android.graphics.Rect
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MultiViewItem(
    val text: String,
    var translation: String?,
    val translateStatus: Int,
    val rect: Rect
) : Parcelable {
    fun isSuccess() = translateStatus == TRANSLATE_STATUS_SUCCESS

    companion object {
        const val TRANSLATE_STATUS_SUCCESS = 1
        const val TRANSLATE_STATUS_FAILURE = -1
    }
}
