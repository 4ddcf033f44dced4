/*
 * Parcelable line holding only a list of points, kept by @Keep.
 */
package com.cylerex.inner.overlay.ocr

import android.graphics.Point
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Line(var linePoint: List<Point>): Parcelable
