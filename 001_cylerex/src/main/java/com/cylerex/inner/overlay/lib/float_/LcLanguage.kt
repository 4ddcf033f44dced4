/*
 * Builds LcLanguageBean lists for language pickers from fixed code arrays. languages() uses the
 * full supportLanguages array and languagesFrom() the shorter fromSupportLanguages array. Both go
 * through defaultBean, which sorts the codes by the first letter of their display name, wraps each
 * code in a bean with no name, and logs the sorted codes. The companion also holds the default,
 * second-default and "auto" code constants.
 */
package com.cylerex.inner.overlay.lib.float_

import com.cylerex.inner.overlay.Log
import java.util.Locale

class LcLanguage {

    companion object {

        const val DEFAULT_LANGUAGE_CODE = "en"

        const val DEFAULT_SECOND_LANGUAGE_CODE = "af"

        const val AUTO_LANGUAGE_CODE = "auto"

        private const val SP_NAME = "lc_sp_language"

        /**
         * Built once on first access; the order here does not matter for the returned lists
         * because defaultBean sorts again.
         */
        val supportLanguages: Array<String> by lazy {
            arrayOf(
                "en", "af", "sq", "am", "ar", "hy", "az",
                "eu", "be", "bn", "bs", "bg",
                "ca", "ceb", "zh", "co", "hr", "cs",
                "da", "nl",
                "eo", "et",
                "fi", "fr", "fy",
                "gl", "ka", "de", "el", "gu",
                "ht", "ha", "haw", "he", "hi", "hmn", "hu",
                "is", "ig", "id", "ga", "it",
                "ja", "jv",
                "kn", "kk", "km", "rw", "ko", "ku", "ky",
                "lo", "la", "lv", "lt", "lb",
                "mk", "mg", "ms", "ml", "mt", "mi", "mr", "mn", "my",
                "ne", "no", "ny",
                "or",
                "ps", "fa", "pl", "pt", "pa",
                "ro", "ru",
                "sm", "gd", "sr", "st", "sn", "sd", "si", "sk", "sl", "so", "es", "su", "sw", "sv",
                "tl", "tg", "ta", "tt", "te", "th", "tr", "tk",
                "uk", "ur", "ug", "uz",
                "vi",
                "cy",
                "xh",
                "yi", "yo",
                "zu",
                "om",
            )
        }

        /**
         * Every code in this array also appears in supportLanguages.
         */
        val fromSupportLanguages:Array<String> by lazy {
            arrayOf(
                "en", "af",//英语,南非荷兰
                "ca",//加泰罗尼亚
                "da","nl",
                "fi", "fr",//芬兰,法国
                "de",//德国
                "hu",//匈牙利
                "it", "no",//意大利,挪威
                "pl",//波兰
                "pt",//葡萄牙,
                "ro",//罗马尼亚,
                "es",//西班牙
                "sv",//瑞典
                "tr",//土耳其
                "sw",//斯瓦希里
                "sq",//阿尔巴尼亚
                "hr",//克罗地亚
                "cs",//捷克
                "et",//爱沙尼亚
                "tl",//他加禄族,
                "is",//冰岛人
                "id",//印尼人
                "lv",//拉脱维亚
                "lt",//立陶宛语
                "ms",//马来人
                "sr",//塞尔维亚
                "sk",//斯洛伐克
                "sl",//斯洛文尼亚语
                "vi"//越南语
            )
        }
    }

    fun languages(): ArrayList<LcLanguageBean> {
        return defaultBean()
    }

    fun languagesFrom(): ArrayList<LcLanguageBean> {
        return defaultBean(fromSupportLanguages)
    }

    /**
     * The array is not changed; sortedWith returns a new sorted list.
     */
    private fun defaultBean(languages: Array<String> = supportLanguages): ArrayList<LcLanguageBean> {
        val data = arrayListOf<LcLanguageBean>()
        val builder=StringBuilder()
        languages.sortedWith { s1, s2 ->
            if (s1 == null) {
                return@sortedWith -1
            }
            if (s2 == null) {
                return@sortedWith 1
            }
            // Display names come from the device's default locale, so the order can change with
            // the system language.
            val ch1=Locale.forLanguageTag(s1).displayName[0]
            val ch2=Locale.forLanguageTag(s2).displayName[0]
            // Only the first character is compared, so names with the same initial count as equal
            // and keep their array order because the sort is stable; with English names, "de"
            // (German) and "el" (Greek) both start with 'G' and stay in that order.
            ch1-ch2
        }.forEach{
            builder.append("\"").append(it).append("\"").append(",")
            // The name is always null, so anything showing these beans has to derive text from the
            // code.
            data.add(LcLanguageBean(null, it))
        }
        // The logged value is each code in quotes followed by a comma, for example "af","sq", with
        // a comma at the end.
        val key="TESTCODE"
        val value=builder.toString()
        Log.i(key,value)
        return data
    }
}
