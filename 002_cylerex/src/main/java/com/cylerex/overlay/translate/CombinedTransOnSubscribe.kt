/*
 * Wraps one CombinedTrans as a Flowable source that logs it and then emits it to each subscriber.
 */
package com.cylerex.overlay.translate

import android.util.Log

import com.cylerex.translate.repository.box.translate.CombinedTrans

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class CombinedTransOnSubscribe(private val combinedTrans: CombinedTrans) :
    FlowableOnSubscribe<CombinedTrans> {
    override fun subscribe(emitter: FlowableEmitter<CombinedTrans>) {
        Log.d("cjslog", "grammar new3:${combinedTrans}")
        // Only onNext is called, so a subscriber gets this one item and no completion signal from
        // here.
        emitter.onNext(combinedTrans)
    }
}
