/*
 * A thin wrapper over android.util.Log that prefixes every tag with "Hi-GT_". errorMsg, warnMsg
 * and infoMsg log under the fixed tag "SkyCar", so errorMsg("x") writes at error level with the
 * tag "Hi-GT_SkyCar".
 */
package com.cylerex.inner.overlay

internal class Log {
    companion object {

        @JvmStatic
        fun errorMsg(msg: String,t:Throwable? = null){
            e("SkyCar",msg,t)
        }
        @JvmStatic
        fun warnMsg(msg: String,t:Throwable? = null){
            w("SkyCar",msg,t)
        }
        @JvmStatic
        fun infoMsg(msg: String,t:Throwable? = null){
            i("SkyCar",msg,t)
        }

        @JvmStatic
        fun v(tag:String,msg:String,t: Throwable? = null){
            android.util.Log.v(tag(tag),msg,t)
        }

        private fun tag(tag: String): String {
            return "Hi-GT_$tag"
        }

        @JvmStatic
        fun d(tag:String,msg:String,t: Throwable? = null){
            android.util.Log.d(tag(tag),msg,t)
        }

        @JvmStatic
        fun i(tag:String,msg:String,t: Throwable? = null){
            android.util.Log.i(tag(tag),msg,t)
        }

        @JvmStatic
        fun w(tag:String,msg:String,t: Throwable? = null){
            android.util.Log.w(tag(tag),msg,t)
        }

        @JvmStatic
        fun e(tag:String,msg:String,t: Throwable? = null){
            android.util.Log.e(tag(tag),msg,t)
        }

        @JvmStatic
        fun i(tag: String, msg: String) {
            i(tag,msg,null)
        }

        @JvmStatic
        fun e(tag: String, msg: String) {
            e(tag,msg,null)
        }
    }
}
