/*
 * Parcelable text block holding its text, bounding rect, corner points and contained lines.
 */
package com.cylerex.inner.overlay.ocr

import android.graphics.Point
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class Block(val text: String, val rect: SerializableRect,var blockCorners: List<Point>,var lines: List<Line>):Parcelable
