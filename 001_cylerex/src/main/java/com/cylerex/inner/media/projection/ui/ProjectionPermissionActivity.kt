package com.cylerex.inner.media.projection.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import com.cylerex.inner.media.projection.startMediaProjectionService
import com.cylerex.inner.overlay.Log

class ProjectionPermissionActivity : AppCompatActivity() {
    /**
     * The launcher is registered at construction time, before onCreate; the activity result API
     * requires registration before the activity is started.
     */
    private val activityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(StartActivityForResult()) { result ->
            onActivityResultX(result.resultCode, result.data)
            // Finishing is delayed 300 ms after the result so the system capture dialog can
            // dismiss before this activity closes.
            Handler(Looper.getMainLooper()).postDelayed({
            finish()
            }, 300)
        }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both calls come before super.onCreate so window flags and the zero-duration transition
        // are set before any content is attached.
        overridePendingTransition(0, 0)
        setTranslate()
        super.onCreate(savedInstanceState)
        requestCapturePermission()
    }



    private fun requestCapturePermission() {
        val mp = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activityLauncher.launch(mp.createScreenCaptureIntent())
        Log.d("Permission", "request screen capture permission")
    }

    /**
     * A second launch reaching this instance asks for permission again rather than being ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        requestCapturePermission()
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(0, 0)
    }

    /**
     * Overriding after super.finish suppresses the exit animation, keeping this activity invisible
     * to the user.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Makes the window transparent and lays content under the status bar so the activity shows
     * nothing but the system dialog.
     */
    private fun setTranslate() {
        val window: Window? = window
        if (null != window)  {
            window.apply {
                statusBarColor = Color.TRANSPARENT
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = Color.TRANSPARENT
            }
        }
    }
    private fun onActivityResultX(resultCode: Int, data: Intent?) {
        // Only an approved result with its data starts the projection service; a denial is only
        // logged.
        if (resultCode == RESULT_OK) {
            startMediaProjectionService(resultCode,data)
            Log.d("Permission", "startMediaProjectionService")
        } else {
            Log.e("Permission", "onActivityResult, resultCode is $resultCode")
        }
    }

}
