/*
 * Holds one translation request and, once it is filled in, its outcome, whose code is compared
 * with SUCCESS or FAILURE.
 */
package com.cylerex.inner.overlay.translate

import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred

@Keep
data class Trans(
    val from: String? = null,
    val to: String,
    val text: String,
) {

    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, toString and copy.
     */
    var result: Result? = null

    /**
     * code defaults to FAILURE, so a Result built without a code counts as failed.
     */
    @StabilityInferred(parameters = 0)
    data class Result(
        val code: Int = FAILURE,
        val translation: String? = null,
        val errorMessage: String? = null,
        /**
         * 需要翻译时,自动识别的语言
         */
        val detectLang: String? = null,
        var isCached: Boolean = false,
        val source: String? = null, // 数据来源
    ) {
        /**
         * Calls Any.toString, giving the class name and hash instead of the generated field
         * listing.
         */
        override fun toString(): String {
            return super.toString()
        }
    }

    companion object {
        const val SUCCESS = 0
        const val FAILURE = -1
    }
}
