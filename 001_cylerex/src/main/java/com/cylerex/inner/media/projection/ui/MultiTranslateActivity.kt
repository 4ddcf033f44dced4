/*
 * Starts and runs the screen that shows OCR items with their translations over the captured
 * screen. startMultiTranslateActivity packs the items and flags into intent extras, and onCreate
 * reads them back. The items live in MultiViewModel, which the Compose screen observes. Choosing a
 * language either hands the activity to GlobalTranslateApi.impl as the callback or translates the
 * items itself on a worker thread; the local route ends in onDoneTranslate, which hides the
 * progress bar and, on success, shifts the rects and stores the items. Either of two local
 * broadcasts finishes the activity.
 */
package com.cylerex.inner.media.projection.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.IntentFilter
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.view.WindowManager
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.ITranslateCallback
import com.cylerex.inner.media.projection.statusBarHeight
import com.cylerex.inner.media.projection.ui.ui.theme.HiOverlayTheme
import com.cylerex.inner.overlay.databinding.GtActivityTranslateResultBinding
import com.cylerex.inner.overlay.language.identifierLanguage
import com.cylerex.inner.overlay.lib.float_.ILanguageSelectedCallback
import com.cylerex.inner.overlay.lib.float_.ResultFloatHelper
import com.cylerex.inner.overlay.translate.multiTargetLanguage
import com.cylerex.inner.overlay.translate.multiTranslate
import com.cylerex.open.global.GlobalTranslateApi
import kotlin.concurrent.thread

/**
 * Extra keys shared by startMultiTranslateActivity and onCreate.
 */
private const val EXTRA_NODES = "nodes"
private const val EXTRA_CROPED_STATUS_BAR = "isCropStatusBar"
private const val EXTRA_ORIENTATION_PORTRAIT = "orientation_portrait"
private const val EXTRA_ACCESSIBILITY_FROM = "is_accessibility_from"
private const val BROADCAST_ACTION_FLOATING_EXIT_MULTI =
    "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"
/**
 * finishReceiver finishes the activity on this action or on the private exit action; both arrive
 * only through LocalBroadcastManager.
 */
const val BROADCAST_ACTION_FLOATING_FINISH_MULTI =
    "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_FINISH_MULTI"

fun Context.startMultiTranslateActivity(
    nodes: ArrayList<MultiViewItem>,
    isCropStatusBar : Boolean = false,
    isFromAccessibility: Boolean = false
) {
    val intent = Intent(this, MultiTranslateActivity::class.java).apply {
        putExtra(EXTRA_NODES, nodes)
        putExtra(EXTRA_CROPED_STATUS_BAR, isCropStatusBar)
        putExtra(EXTRA_ACCESSIBILITY_FROM, isFromAccessibility)
        // Records the orientation at capture time so that onCreate can reject a screen that has
        // since rotated.
        putExtra(EXTRA_ORIENTATION_PORTRAIT, isOrientationPortrait())
        // Required when this Context is not an Activity, such as a service.
        addFlags(FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent);
}

/**
 * @param isLight Whether to change to dark status bar icon color.
 */
fun Activity.setDarkStatusBar(isLight: Boolean) {
    val window = window ?: return
    val decorView = window.decorView

    // From API 31 the flag is set or cleared through the insets controller. Below that the compat
    // controller does the same, and only when it is missing does the legacy path run, which can
    // set light icons but never clears them.
    if (Build.VERSION.SDK_INT >= 31) {
        // The mask on the next call limits the change to the light-status-bar bit.
        val appearance = if (isLight)
            APPEARANCE_LIGHT_STATUS_BARS else 0
        window.insetsController?.setSystemBarsAppearance(
            appearance,
            APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        val windowInsetsControllerCompat = ViewCompat.getWindowInsetsController(decorView)
        if (windowInsetsControllerCompat != null) {
            windowInsetsControllerCompat.isAppearanceLightStatusBars = isLight
        } else {
            // Android M
            if (isLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
}

internal fun Context.isDarkTheme(): Boolean {
    // The infix and binds tighter than ==, so uiMode is masked first and then compared.
    return resources.configuration.uiMode and UI_MODE_NIGHT_MASK == UI_MODE_NIGHT_YES
}

internal fun Context.isOrientationPortrait(): Boolean {
    return resources.configuration.orientation == ORIENTATION_PORTRAIT
}

/**
 * Shows the translations over the screen at the rects they were found at, with the language bar
 * at the bottom; a new language translates the same texts again.
 */
class MultiTranslateActivity : AppCompatActivity(), ILanguageSelectedCallback, ITranslateCallback {
    var isShowed = false
    var mResultFloatHelper: ResultFloatHelper? = null
    var mBottomBarGroupLayout: ViewGroup? = null
    private lateinit var binding: GtActivityTranslateResultBinding
    private val viewModel: MultiViewModel by viewModels()
    // OCR rects of a capture cropped below the status bar start that much higher than the screen
    private var rectOffsetY = 0
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rects belong to the orientation of the capture.
        if (isOrientationPortrait() != intent.getBooleanExtra(EXTRA_ORIENTATION_PORTRAIT, true)) {
            // Finishes before any view or receiver is set up; an intent without the extra counts
            // as portrait.
            finish()
            return
        }
        // Lays content out behind the system bars, so the overlay shares screen coordinates with
        // the capture.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A light theme gets the light status-bar appearance, that is, dark icons.
        setDarkStatusBar(!isDarkTheme())
        binding = GtActivityTranslateResultBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // This must come before the next line, because onDoneTranslate runs at once on the UI
        // thread and shifts each rect by this offset: with a 72 px status bar, a rect top of 10
        // becomes 82.
        if (intent.getBooleanExtra(EXTRA_CROPED_STATUS_BAR, false)) rectOffsetY = statusBarHeight()
        // A recreated activity keeps the items of its view model.
        if (viewModel.multiItems.value == null) onDoneTranslate(true, intent.getParcelableArrayListExtra(EXTRA_NODES))
        binding.resultLayout.addView(ComposeView(this).apply {
            setContent { HiOverlayTheme { MultiTranslateScreen(viewModel) {} } }
        })
        mBottomBarGroupLayout = binding.bottomBarLayout
        isShowed = true
        showTranslate(null, null)
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, IntentFilter(BROADCAST_ACTION_FLOATING_EXIT_MULTI).apply {
            addAction(BROADCAST_ACTION_FLOATING_FINISH_MULTI)
        })
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver)
        super.onDestroy()
    }

    override fun onSelectedFrom(languageCode: String) {
        // Keeps the current target and changes only the source.
        GlobalTranslateApi.setLanguageTag(languageCode, GlobalTranslateApi.targetLanguage)
        mResultFloatHelper?.updateFromLanguage(languageCode)
        reTranslate(true)
    }

    override fun onSelectedTo(languageCode: String) {
        GlobalTranslateApi.setLanguageTag(GlobalTranslateApi.sourceLanguage, languageCode)
        mResultFloatHelper?.updateLanguage(languageCode)
        reTranslate(false)
    }

    /**
     * OCR results go back to the OCR helper: a new source language needs a new recognition of the
     * saved capture (which is not cropped), a new target only a new translation.
     */
    private fun reTranslate(isReOcr: Boolean) = thread {
        // When the items did not come from accessibility, the global implementation does the work
        // with this activity passed as the callback; if impl is null, nothing happens.
        if (!intent.getBooleanExtra(EXTRA_ACCESSIBILITY_FROM, false)) {
            if (isReOcr) {
                rectOffsetY = 0
                GlobalTranslateApi.impl?.reOcrTranslate(this)
            } else {
                GlobalTranslateApi.impl?.reTranslate(this)
            }
            return@thread
        }
        onStartTranslate()
        // Translates the items already shown; with none, empty lists are sent.
        val items = viewModel.multiItems.value.orEmpty()
        val texts = items.mapTo(ArrayList()) { it.text }
        val translations = multiTranslate(application, Bundle().apply {
            putStringArrayList("texts", texts)
            // The source language is identified per text, while all texts share one target.
            putStringArrayList("sourceLanguages", texts.mapTo(ArrayList()) { it.identifierLanguage() })
            putStringArrayList("targetLanguages", texts.mapTo(ArrayList()) { multiTargetLanguage() })
        }).getStringArrayList("translations")
        // A missing translations list counts as failure and leaves the shown items as they are;
        // otherwise each item is matched to the translation at its index.
        onDoneTranslate(translations != null, translations?.let {
            // An item whose translation is null or empty gets status -1 (failure), and any other
            // gets 1 (success).
            items.mapIndexedTo(ArrayList()) { i, item ->
                item.copy(translation = it[i], translateStatus = if (it[i].isNullOrEmpty()) MultiViewItem.TRANSLATE_STATUS_FAILURE else MultiViewItem.TRANSLATE_STATUS_SUCCESS)
            }
        })
    }

    /**
     * runOnUiThread is needed because these callbacks are called from worker threads.
     */
    override fun onStartTranslate() = runOnUiThread { binding.progressBar.visibility = View.VISIBLE }

    override fun onDoneTranslate(success: Boolean, nodes: ArrayList<MultiViewItem>?) = runOnUiThread {
        binding.progressBar.visibility = View.GONE
        // Offsets the rects in place; on failure the view model keeps its previous items.
        if (success) viewModel.multiItems.value = nodes?.onEach { it.rect.offset(0, rectOffsetY) }
    }

    /**
     * Cancelling only hides the progress bar.
     */
    override fun onCancel() = onDoneTranslate(false, null)
}
