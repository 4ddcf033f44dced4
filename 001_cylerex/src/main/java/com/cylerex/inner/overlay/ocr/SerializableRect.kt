package com.cylerex.inner.overlay.ocr

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class SerializableRect(val left: Int, val top: Int, val right: Int, val bottom: Int) : Parcelable
