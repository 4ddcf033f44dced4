package com.cylerex.inner.overlay.aidl

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.open.global.GlobalTranslateApi
import com.cylerex.open.global.ICallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSettings

/**
 * Drives FullTranslateService through a Proxy over a binder, the way another app would call it.
 */
@RunWith(RobolectricTestRunner::class)
class AidlServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun freshSession() {
        // GlobalTranslateApi is a process-wide object: each test starts as a new process would
        GlobalTranslateApi.destroy()
        AccessService.isAccessibilityServiceRun = false
    }

    /**
     * Sets the overlay permission, the service's running flag and the secure settings entries, so
     * the accessibility check passes whichever of them it reads.
     */
    private fun grantOverlayAndAccessibility() {
        ShadowSettings.setCanDrawOverlays(true)
        AccessService.isAccessibilityServiceRun = true
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${AccessService.accessibilityCanonicalName}")
    }

    @Test
    fun floatAndAccessibilityChecksFollowTheDevice() {
        val remote = app.bindOverlay(KEY, SECRET, CALLER)
        assertFalse(remote.isFloatPermissionReady)
        assertFalse(remote.isAccessibilyPermissionReady)
        grantOverlayAndAccessibility()
        assertTrue(remote.isFloatPermissionReady)
        assertTrue(remote.isAccessibilyPermissionReady)
    }

    @Test
    fun screenShotCheckNeedsAWhiteListedCallerOnItsOwnUid() {
        val smartPanel = PkgList.screenShotWhiteList.single()
        // No package owns this uid until setPackagesForUid below.
        ShadowBinder.setCallingUid(10123)
        val whiteListed = app.bindOverlay(KEY, SECRET, smartPanel)
        // the referrer names the white-listed app, but the calling uid does not belong to it
        assertFalse(whiteListed.isScreenShotPermissionReady)
        shadowOf(app.packageManager).setPackagesForUid(10123, smartPanel)
        assertTrue(whiteListed.isScreenShotPermissionReady)
        // an app off the list is refused even on its own uid
        shadowOf(app.packageManager).setPackagesForUid(10123, CALLER)
        assertFalse(app.bindOverlay(KEY, SECRET, CALLER).isScreenShotPermissionReady)
    }

    @Test
    fun startFullTranslateRunsTheSdkStartWithTheBoundKey() {
        val caller = CallingApp(app, CALLER)
        grantOverlayAndAccessibility()
        val remote = app.bindOverlay(KEY, SECRET, CALLER)
        assertTrue(remote.startFullTranslate())
        // Runs main-thread work posted by the service, so started services and callbacks become
        // visible.
        shadowOf(Looper.getMainLooper()).idle()
        // companion absent → the SDK's own accessibility route, with no error for the bound key
        assertEquals(AccessService.ACTION_NODES_START, shadowOf(app).nextStartedService?.action)
        assertEquals(KEY, GlobalTranslateApi.getAppKey())
        assertTrue(caller.codes.isEmpty())
    }

    @Test
    fun bindingInitialisesTheApiAndSendsErrorsBackToTheCallingApp() {
        val caller = CallingApp(app, CALLER)
        ShadowSettings.setCanDrawOverlays(true)
        val remote = app.bindOverlay(KEY, null, CALLER)
        assertTrue(GlobalTranslateApi.isInit())
        remote.startFullTranslate()
        shadowOf(Looper.getMainLooper()).idle()
        // no secret came with the bind: -103 goes to the calling package over its own binder
        assertEquals(listOf(GlobalTranslateApi.ERROR_CODE_APP_SECRET), caller.codes.map { it.first })
    }

    @Test
    fun callbackReachesTheHostCallback() {
        val got = ArrayList<Pair<Int, String?>>()
        // The host callback is registered first; a callback through the binder must land here and
        // not in CallingApp.
        GlobalTranslateApi.init("host-key", "host-secret", object : ICallback {
            override fun callback(code: Int, message: String?) {
                got.add(code to message)
            }
        })
        app.bindOverlay(KEY, SECRET, CALLER).callback(5, "from client")
        assertEquals(listOf(5 to "from client"), got)
    }

    @Test
    fun stopFullTranslateEndsTheSessionAndItsRouting() {
        val caller = CallingApp(app, CALLER)
        val remote = app.bindOverlay(KEY, SECRET, CALLER)
        assertTrue(remote.stopFullTranslate())
        // The session is gone, so the late error below must not be routed to the caller.
        assertFalse(GlobalTranslateApi.isInit())
        GlobalTranslateApi.callback(-100, "late error")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(caller.codes.isEmpty())
    }

    @Test
    fun clientReportsFalseOnceWhenTheCompanionOrItsServiceIsAbsent() {
        val results = ArrayList<Boolean>()
        val record = object : IFunCallback {
            override fun result(success: Boolean) {
                results.add(success)
            }
        }
        // The companion is not installed yet, so start and stop each report false.
        app.startGlobalTranslate(record)
        app.stopFullTranslate(record)
        // installed, but its FullTranslateService is not exported
        CallingApp(app, AidlServiceHelper.HT_PKG_NAME, exported = false)
        app.startGlobalTranslate(record)
        app.stopFullTranslate(record)
        shadowOf(Looper.getMainLooper()).idle()
        // One false per call, and neither path started a service.
        assertEquals(listOf(false, false, false, false), results)
        assertNull(shadowOf(app).nextStartedService)
    }

    companion object {
        const val KEY = "client-app-key"
        const val SECRET = "client-app-secret"
        const val CALLER = "com.example.client"
    }
}
