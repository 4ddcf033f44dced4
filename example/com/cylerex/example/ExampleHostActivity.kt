package com.cylerex.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.view.FloatingManager
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback

/**
 * The example host app's screen: it does only what a host app does with the SDK, and shows a few
 * texts for the SDK to translate. It is also the host's own screen that the bubble menu's settings
 * item opens (action com.cylerex.translate.ACTION_FOR_MAIN).
 */
class ExampleHostActivity : Activity() {

    /**
     * Every ICallback code the SDK reports, in order, for a run to read back.
     */
    val callbackCodes = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Hello my friend" })
            addView(TextView(context).apply { text = "The cat is very good" })
        })
        // A later init is ignored until destroy, so after a recreate the codes still go to the
        // first instance's list.
        GlobalTranslateApi.init(KEY, SECRET, object : ICallback {
            override fun callback(code: Int, message: String?) {
                callbackCodes.add(code)
                println("host: ICallback code=$code message=$message")
            }
        })
        GlobalTranslateApi.setLanguageTag("en", "fr")
        FloatingManager.init(application)
        // LocalBroadcastManager keeps no sticky broadcasts: only receivers registered before this
        // send get it.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(FloatingManager.BROADCAST_ACTION_FLOATING_OPEN))
    }

    companion object {
        // plain example values: the SDK only checks that they are set
        const val KEY = "example-app-key"
        const val SECRET = "example-app-secret"
    }
}
