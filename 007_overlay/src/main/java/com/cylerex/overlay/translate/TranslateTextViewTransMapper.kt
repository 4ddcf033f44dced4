/*
 * Wraps each Trans in a buffered Flowable that emits one CombinedTrans carrying it; it is the last
 * flatMap stage on the English path.
 */
package com.cylerex.overlay.translate

import com.cylerex.tengine.Trans
import com.cylerex.translate.repository.box.translate.CombinedTrans
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

internal object TranslateTextViewTransMapper : Function<Trans, Publisher<out CombinedTrans>> {

    override fun apply(trans: Trans): Publisher<out CombinedTrans> {
        return Flowable.create(TranslateTextViewTransSubscriber(trans), BackpressureStrategy.BUFFER)
    }


}
