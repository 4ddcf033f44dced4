/*
 * Returns the shared TextSpeech object whenever invoked as a function.
 */
package com.cylerex.overlay.view.overlay

import com.tapla.textspeech.TextSpeech

private object TextSpeechProvider : Function0<TextSpeech> {
    override fun invoke(): TextSpeech {
        return TextSpeech
    }
}
