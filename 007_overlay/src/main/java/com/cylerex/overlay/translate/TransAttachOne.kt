/*
 * A flat-map function that attaches each incoming Trans to the CombinedTrans given at construction
 * and emits that object from a new Flowable.
 */
package com.cylerex.overlay.translate

import com.cylerex.tengine.Trans
import com.cylerex.translate.repository.box.translate.CombinedTrans
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

class TransAttachOne(private val combinedTrans: CombinedTrans) :
    Function<Trans, Publisher<out CombinedTrans>> {

    override fun apply(trans: Trans): Publisher<out CombinedTrans> {
        return Flowable.create(FlowableOnSubscribe<CombinedTrans> { emitter ->
            emitter.onNext(combinedTrans.apply {
                this.trans = trans
            })
        }, BackpressureStrategy.BUFFER)
    }

}
