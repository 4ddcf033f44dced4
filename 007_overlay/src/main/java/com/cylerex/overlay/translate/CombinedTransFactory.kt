/*
 * Wraps a Trans in a new CombinedTrans, so a stream of Trans values can be mapped into
 * CombinedTrans values.
 */
package com.cylerex.overlay.translate

import com.cylerex.tengine.Trans
import com.cylerex.translate.repository.box.translate.CombinedTrans
import io.reactivex.functions.Function

internal object CombinedTransFactory : Function<Trans, CombinedTrans> {
    override fun apply(trans: Trans): CombinedTrans {

        val combinedTrans = CombinedTrans()
        combinedTrans.setTrans(trans)
        return combinedTrans
    }
}
