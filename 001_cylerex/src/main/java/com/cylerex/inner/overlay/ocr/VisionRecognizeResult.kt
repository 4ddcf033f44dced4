/*
 * Parcelable result holding a code, message and blocks, a success flag defaulting to true, and an
 * optional exception marked @Contextual for kotlinx.serialization.
 */
package com.cylerex.inner.overlay.ocr

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Contextual

@Keep
@Parcelize
data class VisionRecognizeResult (
    var code: Int, var msg: String, var blocks: List<Block>,
    var isSuccess: Boolean = true,
    @Contextual
    var throws: Exception? = null
): Parcelable
