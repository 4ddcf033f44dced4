/*
 * On subscribe, sets the given Trans on a CombinedTrans held in a field and emits that object
 * once, without calling onComplete; subscribing again re-emits the same instance.
 */
package com.cylerex.overlay.translate

import com.cylerex.tengine.Trans
import com.cylerex.translate.repository.box.translate.CombinedTrans
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class TranslateTextViewTransSubscriber internal constructor(
    private val trans: Trans

    ) : FlowableOnSubscribe<CombinedTrans> {

    val result = CombinedTrans()

    override fun subscribe(emitter: FlowableEmitter<CombinedTrans>) {
        result.trans = trans
        emitter.onNext(result)
    }

}
