/*
 * Context extensions that bind to another app's exported overlay service over AIDL, to start or
 * stop full-screen translation or to deliver a result code. Each public call goes through aidl.
 * aidl rejects an empty package, or one that lacks the exported service. It then binds with an
 * intent carrying this app's key, secret and package name. The ServiceConnection passed in makes a
 * single remote call in onServiceConnected, reports through IFunCallback and unbinds itself.
 * Failures to find or bind the service are reported as false instead of being thrown.
 */
@file:JvmName("AidlServiceHelperKt")

package com.cylerex.inner.overlay.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import com.cylerex.inner.overlay.Log
import com.cylerex.inner.overlay.aidl.AidlServiceHelper.Companion.HT_AIDL_SERVICE_NAME
import com.cylerex.inner.overlay.aidl.AidlServiceHelper.Companion.HT_PKG_NAME
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.overlay.aidl.IOverlayAidlInterface

fun Context.stopFullTranslate(iFunCallback: IFunCallback?) {
    // Inside the target package itself the call is refused with false, so the app never binds to
    // its own service.
    if (HT_PKG_NAME == packageName) {
        iFunCallback?.result(false)
        return
    }
    try {
        aidl(this, HT_PKG_NAME, iFunCallback, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                Log.i("AIDLService", "stopFullTranslate, onServiceConnected:$name")
                val iOverlayAidlInterface = IOverlayAidlInterface.Stub.asInterface(service)
                if (iOverlayAidlInterface != null && iFunCallback != null) {
                    // The remote result is passed straight through, but with no callback the
                    // remote stop is not called at all.
                    iFunCallback.result(iOverlayAidlInterface.stopFullTranslate())
                } else {
                    iFunCallback?.result(false)
                }
                // Unbinding right after the one call ends the connection once the result is
                // reported.
                unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Log.i("AIDLService", "stopFullTranslate, onServiceDisconnected:$name")
                iFunCallback?.result(false)
            }
        })
    } catch (e: SecurityException) {
        e.printStackTrace()
        iFunCallback?.result(false)
    }
}

fun Context.startGlobalTranslate(iFunCallback: IFunCallback?) {
    if (HT_PKG_NAME == packageName) {
        iFunCallback?.result(false)
        return
    }
    try {
        aidl(this, HT_PKG_NAME, iFunCallback, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                Log.i("AIDLService", "onServiceConnected:$name")
                val iOverlayAidlInterface = IOverlayAidlInterface.Stub.asInterface(service)
                if (iOverlayAidlInterface != null) {
                    // Overlay permission in the remote app is required: without it, start is never
                    // attempted.
                    if (!iOverlayAidlInterface.isFloatPermissionReady) {
                        iFunCallback?.result(false)
                        unbindService(this)
                        return
                    } else if (!iOverlayAidlInterface.isScreenShotPermissionReady) {
                        // packageName is this Context's own package, not the remote one. If screen
                        // capture is not ready and this app is whitelisted, start is refused; any
                        // other app goes on to start without that permission.
                        val pkgName = packageName
                        if (!pkgName.isNullOrEmpty() && PkgList.screenShotWhiteList.contains(pkgName)) {
                            iFunCallback?.result(false)
                            unbindService(this)
                            return
                        }
                    }
                    iFunCallback?.result(iOverlayAidlInterface.startFullTranslate())
                } else {
                    iFunCallback?.result(false)
                }
                unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Log.i("AIDLService", "onServiceDisconnected:$name")
                iFunCallback?.result(false)
            }
        })
    } catch (e: SecurityException) {
        e.printStackTrace()
        iFunCallback?.result(false)
    }
}

fun Context.isServiceInstalled(pkg: String, serviceName: String = HT_AIDL_SERVICE_NAME): Boolean {
    return try {
        val packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_SERVICES)
        // checkNotNull throws when the package declares no services, and the catch turns that into
        // false, as it does NameNotFoundException for a missing package.
        for (info in checkNotNull(packageInfo.services)) {
            // Only an exported service with exactly this class name counts, since another app
            // cannot bind a non-exported service.
            if (info.exported && info.name == serviceName) {
                return true
            }
        }
        false
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        false
    }
}

fun Context.callback(code: Int, msg: String?, pkg: String?, iFunCallback: IFunCallback?) {
    Log.e("AIDLService", "callback:code:$code, msg:$msg, pkg:$pkg")
    // The target package comes from the caller. Success is reported once connected, even if
    // asInterface returned null and no callback reached the remote side.
    aidl(this, pkg, iFunCallback, object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.i("AIDLService", "onServiceConnected:$name")
            val iOverlayAidlInterface = IOverlayAidlInterface.Stub.asInterface(service)
            iOverlayAidlInterface?.callback(code, msg)
            iFunCallback?.result(true)
            unbindService(this)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Log.i("AIDLService", "onServiceDisconnected:$name")
            iFunCallback?.result(false)
        }
    })
}

private fun aidl(
    context: Context,
    pkg: String?,
    iFunCallback: IFunCallback?,
    serviceConnection: ServiceConnection
) {
    if (pkg.isNullOrEmpty()) {
        iFunCallback?.result(false)
        return
    }
    // The default service name is FullTranslateService's class name, so the remote app must export
    // that same class.
    if (!context.isServiceInstalled(pkg)) {
        iFunCallback?.result(false)
        return
    }

    val intent = Intent()
    intent.setPackage(pkg)
    // The action is built from the package; for example, package a.b gives action a.b.overlay.
    intent.action = "$pkg.overlay"
    intent.putExtra("app_key", GlobalTranslateApi.appKey)
    intent.putExtra("app_secret", GlobalTranslateApi.appSecret)
    // These extras are read back in FullTranslateService.onBind on the other side, where
    // referrener identifies this app.
    intent.putExtra("referrener", context.packageName)
    Log.i("AIDLService", "bindService: pkg:" + pkg)
    try {
        // Only an exception here reports false; otherwise the outcome arrives later through the
        // connection.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    } catch (e: Exception) {
        e.printStackTrace()
        iFunCallback?.result(false)
    }
}
