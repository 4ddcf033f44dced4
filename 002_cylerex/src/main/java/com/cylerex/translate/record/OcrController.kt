/*
 * Finds text areas in a bitmap with PhotoAnalyzer's fast search when an image is set, and holds
 * them for getOcrResult until the next setImage replaces them.
 */
package com.cylerex.translate.record

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect

import com.cylerex.translate.ocr.PhotoAnalyzer

class OcrController(private val context: Context) : IOcrController {

    /**
     * Empty until setImage runs, so an early getOcrResult returns no rectangles.
     */
    private var textAreaList: List<Rect> = mutableListOf()


    override fun setImage(bitmap: Bitmap) {
        // Keep only text areas larger than 32px in both directions
        textAreaList = PhotoAnalyzer.findTextAreaFast(bitmap).filter { it.height() > 32 && it.width() > 32 }
    }


    override fun getOcrResult(): List<Rect> {
        return textAreaList
    }

    override fun clearImage() {
    }

    override fun destroy() {
    }

}
