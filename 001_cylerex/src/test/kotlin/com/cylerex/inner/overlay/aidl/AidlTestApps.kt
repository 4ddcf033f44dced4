package com.cylerex.inner.overlay.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import com.cylerex.overlay.aidl.IOverlayAidlInterface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Another process's view of a binder: no local interface, so Stub.asInterface builds the Proxy. */
class RemoteBinder(private val target: IBinder) : Binder() {
    /**
     * Forwards to the real binder, so calls still pass through Parcel marshalling and onTransact.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
        target.transact(code, data, reply, flags)
}

/** A client app binding this app's FullTranslateService with the extras AidlServiceHelperKt sends. */
fun Context.bindOverlay(key: String?, secret: String?, referrer: String?): IOverlayAidlInterface {
    // Extra keys must match what the service reads, "referrener" as written; a null argument
    // leaves its extra out.
    val intent = Intent("$packageName.overlay").setPackage(packageName)
    key?.let { intent.putExtra("app_key", it) }
    secret?.let { intent.putExtra("app_secret", it) }
    referrer?.let { intent.putExtra("referrener", it) }
    // onBind is called directly on a service built by Robolectric, not through a system bind.
    val binder = Robolectric.buildService(FullTranslateService::class.java, intent).create().get().onBind(intent)
    return IOverlayAidlInterface.Stub.asInterface(RemoteBinder(binder))
}

/** The calling app as Android holds it: installed with its exported FullTranslateService, answering binds. */
class CallingApp(context: Context, val pkg: String, exported: Boolean = true) : IOverlayAidlInterface.Stub() {
    val codes = ArrayList<Pair<Int, String?>>()

    init {
        val app = ApplicationInfo().apply { packageName = pkg }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = app
            services = arrayOf(ServiceInfo().apply {
                name = FullTranslateService::class.java.name
                packageName = pkg
                applicationInfo = app
                this.exported = exported
            })
        })
        // A bind to "$pkg.overlay" now returns this stub behind a RemoteBinder, so codes records
        // what reaches the calling app.
        shadowOf(context.applicationContext as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
            Intent("$pkg.overlay").setPackage(pkg),
            ComponentName(pkg, FullTranslateService::class.java.name), RemoteBinder(this))
    }

    override fun isFloatPermissionReady() = true
    override fun isAccessibilyPermissionReady() = true
    override fun isScreenShotPermissionReady() = true
    override fun startFullTranslate() = true
    override fun stopFullTranslate() = true
    override fun setLanguageTag(sourceLanguageTag: String?, targetLanguageTag: String?) {}
    /**
     * Only callback records anything; the other methods give fixed answers.
     */
    override fun callback(code: Int, message: String?) {
        codes.add(code to message)
    }
}
