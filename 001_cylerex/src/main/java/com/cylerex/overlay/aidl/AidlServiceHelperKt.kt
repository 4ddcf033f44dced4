/*
 * Checks whether another installed package exports a named service, and if so binds to it by
 * package and action and asks it over AIDL to run a full translation. The caller learns the
 * outcome only through IFunCallback.result. It gets false when the service is absent, binding
 * throws SecurityException or the connection drops, and otherwise the boolean the remote call
 * returns.
 */
@file:JvmName("AidlServiceHelperKt")

package com.cylerex.overlay.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.util.Log

fun Context.isServiceInstalled(
    pkg: String,
    serviceName: String = AidlServiceHelper.HT_AIDL_SERVICE_NAME
): Boolean {
    // Any exception from the lookup, such as an unknown package, is caught and gives false.
    return try {
        packageManager.getPackageInfo(pkg, PackageManager.GET_SERVICES).let {
            for (service in it.services) {
                if (service.exported && service.name == serviceName) return@let true
            }
            return@let false
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        false
    }
}

fun Context.startGlobalTranslate(iFunCallback: IFunCallback?) {
    if (!isServiceInstalled(AidlServiceHelper.HT_PKG_NAME)) {
        iFunCallback?.result(false)
        return
    }
    val pkgName: String = AidlServiceHelper.HT_PKG_NAME
    val action: String = AidlServiceHelper.HT_PKG_NAME_ACTION
    val intent = Intent()
    intent.setPackage(pkgName)
    intent.action = action
    try {
        // After a successful connect, result can be called again with false if the service later
        // disconnects.
        bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                Log.i("AIDLService", "onServiceConnected:${name}")
                iFunCallback?.result(IOverlayAidlInterface.Stub.asInterface(service).fullTranslate())
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                Log.i("AIDLService", "onServiceDisconnected:${name}")
                iFunCallback?.result(false)
            }
        }, Context.BIND_AUTO_CREATE)
    } catch (e: SecurityException) {
        e.printStackTrace()
        iFunCallback?.result(false)
    }
}
