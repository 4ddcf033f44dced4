/*
 * Status codes for a screen capture, and a parcelable result carrying the captured bitmap and the
 * text rectangles found in it.
 */
package com.cylerex.translate.record

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Parcelable

import kotlinx.parcelize.Parcelize

const val START_CAPTURE_PERMISSION_REQUEST = 0x0000

const val CAPTURE_BITMAP_SUCCESS = 0x00001

const val PROCESSOR_BITMAP_FAIL = 0x0002

@Parcelize
data class CaptureResult(private val status: Int = START_CAPTURE_PERMISSION_REQUEST, var bitmap: Bitmap? = null, var fastTextArea: List<Rect>? = null) : Parcelable
