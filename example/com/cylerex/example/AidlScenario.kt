package com.cylerex.example

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import com.cylerex.inner.overlay.aidl.FullTranslateService
import com.cylerex.inner.overlay.aidl.IFunCallback
import com.cylerex.inner.overlay.aidl.startGlobalTranslate
import com.cylerex.inner.overlay.aidl.stopFullTranslate
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import com.cylerex.overlay.aidl.IOverlayAidlInterface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The aidl part of the example host's run (filled in by its job). */
fun runAidlScenario(host: ExampleHostActivity) {
    val app = host.application
    // the client side: the companion app com.zaz.translate is not installed, so each call reports false once
    app.startGlobalTranslate(printResult("client: Context.startGlobalTranslate"))
    app.stopFullTranslate(printResult("client: Context.stopFullTranslate"))

    // another app binds this app's exported service, as AidlServiceHelperKt's aidl() does
    val intent = Intent("${app.packageName}.overlay").setPackage(app.packageName)
        .putExtra("app_key", "client-app-key")
        .putExtra("app_secret", "client-app-secret")
        .putExtra("referrener", CLIENT_PKG)
    val resolved = app.packageManager.resolveService(intent, 0)?.serviceInfo
    println("aidl: ${intent.action} resolves to ${resolved?.name} exported=${resolved?.exported}")
    val binder = Robolectric.buildService(FullTranslateService::class.java, intent).create().get().onBind(intent)
    // across processes the client holds a proxy: every call below goes through Binder.transact
    val remote = IOverlayAidlInterface.Stub.asInterface(RemoteBinder(binder))
    println("aidl: proxy=${remote.javaClass.simpleName} key=${GlobalTranslateApi.getAppKey()}")
    println("aidl: isFloatPermissionReady=${remote.isFloatPermissionReady}")
    println("aidl: isAccessibilyPermissionReady=${remote.isAccessibilyPermissionReady}")
    println("aidl: isScreenShotPermissionReady=${remote.isScreenShotPermissionReady}")
    remote.setLanguageTag("en", "es")
    println("aidl: setLanguageTag → ${GlobalTranslateApi.getSourceLanguage()}→${GlobalTranslateApi.getTargetLanguage()}")
    remote.callback(7, "hello from $CLIENT_PKG")
    val codes = host.callbackCodes.size
    println("aidl: startFullTranslate=${remote.startFullTranslate()}")
    // accessibility is off here: the SDK's screenshot route runs on its thread pool and asks for consent
    var asked: Intent? = null
    for (i in 0 until 200) {
        shadowOf(Looper.getMainLooper()).idle()
        asked = shadowOf(app).nextStartedActivity ?: run { Thread.sleep(20); null }
        if (asked != null) break
    }
    println("aidl: start ended with codes=${host.callbackCodes.drop(codes)} activity=${asked?.component?.className}")
    println("aidl: stopFullTranslate=${remote.stopFullTranslate()} isInit=${GlobalTranslateApi.isInit()}")
    // the stop destroyed the SDK session; the host starts its own again
    GlobalTranslateApi.init(ExampleHostActivity.KEY, ExampleHostActivity.SECRET, object : ICallback {
        override fun callback(code: Int, message: String?) {
            host.callbackCodes.add(code)
            println("host: ICallback code=$code message=$message")
        }
    })
}

private const val CLIENT_PKG = "com.example.client"

private fun printResult(what: String) = object : IFunCallback {
    override fun result(success: Boolean) = println("$what → result($success)")
}

/** Another process's view of the binder: no local interface, so Stub.asInterface builds the Proxy. */
private class RemoteBinder(private val target: IBinder) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        target.transact(code, data, reply, flags)
}
