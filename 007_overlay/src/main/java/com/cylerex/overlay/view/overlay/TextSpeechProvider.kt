/*
 * A function object that returns the TextSpeech instance each time it is called.
 */
package com.cylerex.overlay.view.overlay

import com.tapla.textspeech.TextSpeech

private object TextSpeechProvider : () -> TextSpeech {
    override fun invoke() = TextSpeech
}
