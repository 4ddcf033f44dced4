/*
 * Shows a bar naming a source and a target language, either inside a caller's ViewGroup or as a
 * system overlay window. Tapping a label swaps the bar for a scrollable language list. The bar and
 * both lists are inflated once and cached in fields; hide() detaches them and clears the cache, so
 * the next show inflates afresh. Picking a list entry restores the bar and passes the chosen code
 * to the ILanguageSelectedCallback given to show. mContentViewGroup decides where each list goes:
 * into that group when set, otherwise through WindowManager with bottom-anchored overlay
 * parameters.
 */
package com.cylerex.inner.overlay.lib.float_

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.overlay.lib.R
import java.util.Locale
import kotlin.LazyThreadSafetyMode

private const val HT_PKG_NAME = "com.zaz.translate"
private const val BROADCAST_ACTION_FLOATING_EXIT_MULTI = "com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI"

/**
 * Uses TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before. The window is not
 * focusable, so it takes no key input. It is anchored bottom-centre and may extend into the
 * short-edge cutout from Android P on. The format given to the constructor is then replaced by
 * RGBA_8888.
 */
fun overlayViewParams(): WindowManager.LayoutParams {
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
    val flag = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
    val params = WindowManager.LayoutParams(type, flag, PixelFormat.TRANSLUCENT)
    params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
    params.format = PixelFormat.RGBA_8888
    return params
}


/**
 * Attaches menuView as its own window, or only relays it out when it is already attached, so a
 * second call does not add it twice. With bottom gravity, y is the distance from the bottom edge;
 * a 48 px dimension lifts the window 48 px. WindowManager exceptions are printed and swallowed.
 */
fun WindowManager.LayoutParams.addMenuToWindow(menuView: View) {
    val params = this
    params.width = WindowManager.LayoutParams.MATCH_PARENT
    params.height = WindowManager.LayoutParams.WRAP_CONTENT
    params.x = 0
    params.y =
        menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)

    val wm = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    try {
        if (!menuView.isAttachedToWindow) {
            wm.addView(menuView, params)
        } else {
            wm.updateViewLayout(menuView, params)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

/**
 * Same attach-or-relayout step as addMenuToWindow, but gravity is reset to BOTTOM alone; with
 * MATCH_PARENT width the horizontal part makes no difference.
 */
fun WindowManager.LayoutParams.addDialogMenuToWindow(menuView: View) {
    val params = this
    params.width = WindowManager.LayoutParams.MATCH_PARENT
    params.height = WindowManager.LayoutParams.WRAP_CONTENT
    params.gravity = Gravity.BOTTOM
    params.x = 0
    params.y =
        menuView.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
    val wm = menuView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    try {
        if (!menuView.isAttachedToWindow) {
            wm.addView(menuView, params)
        } else {
            wm.updateViewLayout(menuView, params)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

class ResultFloatHelper {

    companion object {
        /**
         * Shared instance built on first access; SYNCHRONIZED lazy ensures concurrent first reads
         * create only one.
         */
        val instance: ResultFloatHelper by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ResultFloatHelper()
        }
    }

    /**
     * The inflated bar. It is non-null from its first inflation until hide(), and createView
     * returns it instead of inflating again.
     */
    private var mFloatView: View? = null

    /**
     * Both label click handlers check this at click time, so a bar shown without a callback opens
     * no list.
     */
    private var mILanguageSelectedCallback: ILanguageSelectedCallback? = null

    /**
     * src
     */
    private var mCurrentSrcLanguageCode: String? = null

    /**
     * dst
     */
    private var mCurrentDstLanguageCode: String? = null

    /**
     * Set only when the first show overload freshly adds the bar to a group; null sends lists
     * through WindowManager.
     */
    private var mContentViewGroup: ViewGroup? = null

    /**
     * Clears mContentViewGroup first. A cached bar that is already attached is only made visible,
     * which leaves the group null so later lists open as windows. A detached bar is added at the
     * bottom of view with the standard margin; with a null view nothing is attached.
     */
    fun show(
        context: Context,
        view: ViewGroup?,
        srcLanguageCode: String?,
        dstLanguageCode: String,
        iLanguageSelectedCallback: ILanguageSelectedCallback? = null,
        isSrcClickEnable: Boolean = true,
    ) {
        mILanguageSelectedCallback = iLanguageSelectedCallback
        Log.i("testSky", "show, srcCode:${srcLanguageCode}, dstCode:$dstLanguageCode")
        mContentViewGroup = null
        val floatView = createView(context, srcLanguageCode, dstLanguageCode, isSrcClickEnable)
        if (floatView.parent != null) {
            floatView.visibility = View.VISIBLE
        } else {
            if (view != null) {
                val params = FrameLayout.LayoutParams(-1, -2)
                params.gravity = Gravity.BOTTOM
                params.bottomMargin = view.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
                mContentViewGroup = view
                view.addView(floatView, params)
            }
        }
    }

    /**
     * Shows the bar as an overlay window; an already attached bar is relaid out, and
     * mContentViewGroup is left unchanged.
     */
    fun show(
        context: Context,
        srcLanguage: String?,
        dstLanguage: String,
        iLanguageSelectedCallback: ILanguageSelectedCallback? = null,
    ) {
        mILanguageSelectedCallback = iLanguageSelectedCallback
        Log.i("testSky", "show, src:${srcLanguage}, dst:$dstLanguage")
        val params = overlayViewParams()
        val view = createView(context, srcLanguage, dstLanguage)
        params.addMenuToWindow(view)
    }

    /**
     * Sets the target label to the tag's display name in the default locale, so "fr" reads
     * "French" under an English default. It stores the code read by getDefaultSelectedPosition
     * when the list is inflated. Once hide() has dropped the bar it does nothing.
     */
    fun updateLanguage(dstLanguageCode: String) {
        mFloatView?.apply {
            findViewById<TextView>(R.id.ft_dst_language)?.let {
                it.text = Locale.forLanguageTag(dstLanguageCode).displayName
                mCurrentDstLanguageCode = dstLanguageCode
            }
        }
    }

    /**
     * Null, empty or "auto" show the auto-detect string, and the stored code keeps the raw value,
     * null included.
     */
    fun updateFromLanguage(srcLanguageCode: String?) {
        mFloatView?.apply {
            findViewById<TextView>(R.id.ft_src_language)?.let {
                if (srcLanguageCode.isNullOrEmpty() || srcLanguageCode == "auto") {
                    it.setText(R.string.ft_auto_language)
                } else {
                    it.text = Locale.forLanguageTag(srcLanguageCode).displayName
                }
                mCurrentSrcLanguageCode = srcLanguageCode
            }
        }
    }

    /**
     * Only the first inflation applies the language arguments and isSrcClickEnable; while
     * mFloatView is cached, the same view is returned unchanged.
     */
    private fun createView(context: Context, srcLanguage: String?, dstLanguage: String, isSrcClickEnable: Boolean = true): View {
        return mFloatView ?: View.inflate(context, R.layout.ft_layout_language_changes, null).also {
            initView(it, srcLanguage, dstLanguage, isSrcClickEnable)
        }
    }

    /**
     * Assigns mFloatView before wiring the handlers, so the list-opening code they trigger finds
     * the bar. It also writes both labels and both stored codes.
     */
    private fun initView(view: View?, srcLanguage: String?, dstLanguage: String, isSrcClickEnable: Boolean = true) {
        view?.apply {
            mFloatView = view
            findViewById<View>(R.id.ft_close_ic).setOnClickListener {
                closeResult(context)
            }
            findViewById<View>(R.id.ft_action_ht).setOnClickListener {
                toHiTranslate(context)
            }

            findViewById<TextView>(R.id.ft_src_language).let {
                if (srcLanguage.isNullOrEmpty() || srcLanguage == "auto") {
                    it.setText(R.string.ft_auto_language)
                } else {
                    it.text = Locale.forLanguageTag(srcLanguage).displayName
                }
                mCurrentSrcLanguageCode = srcLanguage
            }
            findViewById<TextView>(R.id.ft_dst_language).let {
                it.text = Locale.forLanguageTag(dstLanguage).displayName
                mCurrentDstLanguageCode = dstLanguage
            }
            findViewById<View>(R.id.ft_dst_language_click).setOnClickListener {
                if (mILanguageSelectedCallback != null) {
                    showLanguageSelectedDialog(it.context)
                }
            }
            // With the flag off, no handler is set on the source row here.
            if (isSrcClickEnable) {
                findViewById<View>(R.id.ft_src_language_click).setOnClickListener {
                    if (mILanguageSelectedCallback != null && isSrcClickEnable) {
                        showFromLanguageSelectedDialog(it.context)
                    }
                }
            }
        }
    }

    /**
     * Sends the exit action to receivers registered with LocalBroadcastManager in this process;
     * this method does not hide the bar itself.
     */
    private fun closeResult(context: Context?) {
        context?.let {
            LocalBroadcastManager.getInstance(it.applicationContext).apply {
                val intent = Intent("com.cylerex.overlay.BROADCAST_ACTION_FLOATING_EXIT_MULTI")
                sendBroadcast(intent)
            }
        }
    }

    private fun toHiTranslate(context: Context?) {
        context?.let {
            try {
                val packageName = "com.zaz.translate"
                var launchIntent: Intent? = null
                launchIntent = it.packageManager.getLaunchIntentForPackage(packageName)
                if (launchIntent != null) {
                    val url = "hitranslate://" + packageName + "/dictionary"
                    launchIntent.data = Uri.parse(url)
                    it.startActivity(launchIntent)
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                val intent: Intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val url = "market://details?id=com.zaz.translate"
                intent.data = Uri.parse(url)
                it.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A view added to a content group is removed from it, any other through WindowManager; a
     * failed removal is caught and the references are still cleared.
     */
    fun hide() {
        mFloatView?.apply {
            try {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (parent as? ViewGroup)?.removeView(this) ?: wm.removeView(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            mFloatView = null
        }
        mDialogView?.apply {
            try {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (parent as? ViewGroup)?.removeView(this) ?: wm.removeView(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        mFromDialogView?.apply {
            try {
                val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                (parent as? ViewGroup)?.removeView(this) ?: wm.removeView(this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // With these fields null, the next list open inflates a new dialog and rebuilds its
        // adapter and preselection.
        mDialogView = null
        mFromDialogView = null
        mLcLanguageAdapter = null
        mFromLcLanguageAdapter = null
        mILanguageSelectedCallback = null
        mContentViewGroup = null
    }

    /*
    * 语言选择
    * */
    private var mDialogView: View? = null
    private var mDialogRecyclerView: RecyclerView? = null
    private var mDialogCancelView: TextView? = null
    private var mLcLanguageAdapter: LcLanguageAdapter? = null
    /**
     * Separate LcLanguage for the target list, created through the factory value on first use and
     * then kept.
     */
    private val mLcLanguage: LcLanguage by lazy {
        ResultFloatHelperMLcLanguage()
    }

    /**
     * Returns early when there are no languages. Otherwise it hides the bar and makes the dialog
     * visible before the attach check, so a dialog still in the content group from an earlier open
     * simply reappears.
     */
    private fun showLanguageSelectedDialog(ctx: Context?) {
        ctx?.let { context ->
            val list = mLcLanguage.languages()
            if (list.isNullOrEmpty()) {
                return
            }

            val dialogView: View = createDialogView(context) ?: return
            mFloatView?.visibility = View.GONE
            dialogView.visibility = View.VISIBLE
            val view = mContentViewGroup
            // Without a content group, the dialog becomes its own overlay window and is relaid out
            // if already attached.
            if (view == null) {
                val params = overlayViewParams()
                params.addDialogMenuToWindow(dialogView)
            } else {
                if (dialogView.parent != null) {
                    return
                }
                val params = FrameLayout.LayoutParams(-1, -2)
                params.gravity = Gravity.BOTTOM
                params.bottomMargin = view.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
                view.addView(dialogView, params)
            }
        }
    }

    /**
     * Order matters: initDialogView sets mDialogRecyclerView before initDialogData gives it an
     * adapter. Adapter and preselection are built once per inflation.
     */
    private fun createDialogView(context: Context): View? {
        return mDialogView ?: View.inflate(context, R.layout.ft_float_language_dialog, null).also {
            initDialogView(it)
            initDialogData()
        }
    }

    private fun initDialogData() {
        // Without a bar there is no context for the layout manager, so the list gets no adapter.
        val floatView = mFloatView ?: return
        val list = mLcLanguage.languages()
        val adapter = LcLanguageAdapter(list, object : IItemClickListener {
            override fun onClick(item: LcLanguageBean?) {
                // The bar is restored before the callback runs. An entry with a null code only
                // closes the list.
                hideLanguageList()
                item?.code?.let { code ->
                    mILanguageSelectedCallback?.onSelectedTo(code)
                }
            }
        }, getDefaultSelectedPosition(list))
        mDialogRecyclerView?.layoutManager = LinearLayoutManager(floatView.context)
        mDialogRecyclerView?.adapter = adapter
        mLcLanguageAdapter = adapter
    }

    /**
     * Matches the stored target code case-insensitively, trying exact codes first and then the
     * part before the first hyphen. Example: stored "zh" with codes ["en", "zh-CN", "zh-TW"] has
     * no exact match, then "zh-CN" splits to "zh", so 1 is returned. No stored code, an empty list
     * or no match give 0.
     */
    private fun getDefaultSelectedPosition(list: List<LcLanguageBean>): Int {
        if (mCurrentDstLanguageCode.isNullOrEmpty() || list.isEmpty()) {
            return 0
        }

        var index = 0
        for (item in list) {
            if (mCurrentDstLanguageCode.equals(item.code, true)) {
                return index
            }
            index++
        }

        // No exact match: compare against the base part of region-tagged codes
        index = 0
        for (item in list) {
            item.code?.let {
                if (it.contains("-")) {
                    val languageKeyTag = it.split("-")
                    if (mCurrentDstLanguageCode.equals(languageKeyTag[0], true)) {
                        return index
                    }
                }
            }
            index++
        }
        return 0
    }

    /**
     * Caches the dialog, its list and its cancel view; cancel restores the bar without calling the
     * callback.
     */
    private fun initDialogView(view: View?) {
        view?.apply {
            mDialogView = this
            mDialogRecyclerView = this.findViewById(R.id.ft_float_language_list)
            mDialogCancelView = this.findViewById(R.id.ft_float_cancel)
        }
        mDialogCancelView?.setOnClickListener {
            hideLanguageList()
        }
    }

    /**
     * Shared by both lists and both cancel buttons: it hides both dialogs, whichever one is open,
     * and shows the bar.
     */
    private fun hideLanguageList() {
        mFloatView?.visibility = View.VISIBLE
        mDialogView?.visibility = View.GONE
        mFromDialogView?.visibility = View.GONE
    }

    /**
     * Source-list counterpart of the target dialog fields, with its own LcLanguage.
     */
    private var mFromDialogView: View? = null
    private var mFromDialogRecyclerView: RecyclerView? = null
    private var mFromDialogCancelView: TextView? = null
    private var mFromLcLanguageAdapter: LcLanguageAdapter? = null
    private val mFromLcLanguage: LcLanguage by lazy {
        ResultFloatHelperMFromLcLanguage()
    }

    /**
     * Same flow as showLanguageSelectedDialog, for languagesFrom(). return@adapter leaves only the
     * let block, which is the whole body, so the plain return below has the same effect.
     */
    private fun showFromLanguageSelectedDialog(ctx: Context?) {
        ctx?.let adapter@{ context ->
            val list = mFromLcLanguage.languagesFrom()
            if (list.isEmpty()) {
                return@adapter
            }

            val dialogView: View = createFromDialogView(context) ?: return@adapter

            mFloatView?.visibility = View.GONE
            dialogView.visibility = View.VISIBLE

            val view = mContentViewGroup
            if (view == null) {
                val params = overlayViewParams()
                params.addDialogMenuToWindow(dialogView)
            } else {
                if (dialogView.parent != null) {
                    return
                }
                val params = FrameLayout.LayoutParams(-1, -2)
                params.gravity = Gravity.BOTTOM
                params.bottomMargin = view.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
                view.addView(dialogView, params)
            }
        }
    }

    private fun createFromDialogView(context: Context): View? {
        return mFromDialogView ?: View.inflate(context, R.layout.ft_float_language_dialog, null).also {
            initFromDialogView(it)
            initFromDialogData()
        }
    }

    private fun initFromDialogView(view: View?) {
        view?.apply {
            mFromDialogView = this
            mFromDialogRecyclerView = this.findViewById(R.id.ft_float_language_list)
            mFromDialogCancelView = this.findViewById(R.id.ft_float_cancel)
        }
        mFromDialogCancelView?.setOnClickListener {
            hideLanguageList()
        }
    }

    /**
     * Mirrors initDialogData, but a tapped code goes to onSelectedFrom.
     */
    private fun initFromDialogData() {
        val floatView = mFloatView ?: return
        val list = mFromLcLanguage.languagesFrom()
        val adapter = LcLanguageAdapter(list, object : IItemClickListener {
            override fun onClick(item: LcLanguageBean?) {
                hideLanguageList()
                item?.code?.let { code ->
                    mILanguageSelectedCallback?.onSelectedFrom(code)
                }

            }
        }, getFromDefaultSelectedPosition(list))
        mFromDialogRecyclerView?.layoutManager = LinearLayoutManager(floatView.context)
        mFromDialogRecyclerView?.adapter = adapter
        mFromLcLanguageAdapter = adapter
    }

    /**
     * Same two-pass search against the stored source code. Stored "pt" with codes ["auto",
     * "pt-BR"] returns 1, and stored "auto" matches an entry coded "auto".
     */
    private fun getFromDefaultSelectedPosition(list: List<LcLanguageBean>): Int {
        if (mCurrentSrcLanguageCode.isNullOrEmpty() || list.isEmpty()) {
            return 0
        }

        var index = 0
        for (item in list) {
            if (mCurrentSrcLanguageCode.equals(item.code, true)) {
                return index
            }
            index++
        }

        // No exact match: compare against the base part of region-tagged codes
        index = 0
        for (item in list) {
            item.code?.let {
                if (it.contains("-")) {
                    val languageKeyTag = it.split("-")
                    if (mCurrentSrcLanguageCode.equals(languageKeyTag[0], true)) {
                        return index
                    }
                }
            }
            index++
        }
        return 0
    }

}
