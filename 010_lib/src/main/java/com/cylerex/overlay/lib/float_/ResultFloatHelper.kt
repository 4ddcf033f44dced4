/*
 * Manages one language bar view, inflated once and reused, that shows a source and a target
 * language and is placed either inside a container the caller passes or as a system overlay
 * window. Tapping the target label swaps the bar for a language picker list placed the same way;
 * picking an entry restores the bar and passes the chosen code to the registered callback. The
 * bar, picker, callback, current target code and container are fields of one shared instance, and
 * hide() detaches both views and clears them so that the next show inflates a fresh bar.
 */
package com.cylerex.overlay.lib.float_

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cylerex.overlay.lib.R

import java.util.Locale

import android.view.WindowManager

class ResultFloatHelper {

    private var mFloatView: View? = null
    private var mDialogView: View? = null

    private var mLcLanguageAdapter: LcLanguageAdapter? = null

    private var mDialogRecyclerView: RecyclerView? = null
    private var mDialogCancelView: TextView? = null

    private val mLcLanguage: LcLanguage by lazy {
        LcLanguage()
    }
    private var mILanguageSelectedCallback: ILanguageSelectedCallback? = null

    /**
     * Target code last shown on the bar; the picker uses it to choose which entry starts selected.
     */
    private var mCurrentDstLanguageCode: String? = null

    /**
     * Set only when the bar is added to a container; when non-null the picker is added to that
     * same container instead of a window.
     */
    private var mContentViewGroup: ViewGroup? = null

    companion object {
        /**
         * Created on first access under a lock, so every caller shares one instance and its view
         * state.
         */
        private val instance: ResultFloatHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ResultFloatHelper() }
        fun getInstance(): ResultFloatHelper {
            return instance
        }
    }

    /**
     * 在给定的容器中展示语言栏
     * */
    fun show(
        context: Context,
        view: ViewGroup?,
        srcLanguageCode: String?,
        dstLanguageCode: String,
        iLanguageSelectedCallback: ILanguageSelectedCallback? = null,
    ) {
        mILanguageSelectedCallback = iLanguageSelectedCallback
        Log.i(
            "testSky",
            "show, srcCode:$srcLanguageCode, dstCode:$dstLanguageCode"
        )
        // Cleared first and set again only when the bar is newly added to view below, so a reused
        // bar that already has a parent leaves it null and its picker opens as a window.
        mContentViewGroup = null
        val contentView = createView(context, srcLanguageCode, dstLanguageCode)
        // A bar that is already attached is only made visible again; with no parent and no
        // container it stays detached.
        if (contentView.parent != null) {
            contentView.visibility = View.VISIBLE
        } else if (view != null) {
            val layoutParams =
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            // Pinned to the container's bottom edge and lifted by the same bottom-margin dimension
            // the overlay windows use.
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.bottomMargin =
                view.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
            mContentViewGroup = view
            view.addView(contentView, layoutParams)
        }
    }

    fun show(
        context: Context,
        srcLanguage: String?,
        dstLanguage: String,
        iLanguageSelectedCallback: ILanguageSelectedCallback? = null,
    ) {
        mILanguageSelectedCallback = iLanguageSelectedCallback
        Log.i(
            "testSky",
            "show, src:$srcLanguage, dst:$dstLanguage"
        )
        // Adds the bar as a bottom overlay window, or only updates its layout params if it is
        // already attached.
        overlayViewParams().addMenuToWindow(
            createView(
                context,
                srcLanguage,
                dstLanguage
            )
        )
    }

    /**
     * 悬浮球切换目标语言
     * @param dstLanguageCode 目标翻译
     * */
    fun updateLanguage(dstLanguageCode: String) {
        // Does nothing when no bar exists; e.g. code "fr" shows that locale's display name in the
        // device's default locale, such as "French".
        val dstView = mFloatView?.findViewById<TextView>(R.id.ft_dst_language) ?: return
        dstView.text = Locale.forLanguageTag(dstLanguageCode).displayName
        mCurrentDstLanguageCode = dstLanguageCode
    }

    private fun createView(
        context: Context,
        srcLanguageCode: String?,
        dstLanguageCode: String,
    ): View {
        // Returns the existing bar when there is one, and then the given codes are ignored; only a
        // fresh inflation runs initView.
        val mTempFloatView = mFloatView
        if (null == mTempFloatView) {
            // Inflated without a parent because it is later attached either to a container or
            // through WindowManager.
            @SuppressLint("InflateParams") val view = View.inflate(context, R.layout.ft_layout_language_changes, null)
            initView(view, srcLanguageCode, dstLanguageCode)
            return view
        }
        return mTempFloatView
    }

    private fun initView(
        view: View?,
        srcLanguageCode: String?,
        dstLanguageCode: String,
    ) {
        if (view != null) {
            // Stored before the listeners are set so that hide, updateLanguage and the picker all
            // act on this view.
            mFloatView = view
            view.findViewById<View>(R.id.ft_close_ic).setOnClickListener {
                closeResult(view.context)
            }
            view.findViewById<View>(R.id.ft_action_ht).setOnClickListener {
                toHiTranslate(view.context)
            }
            val mTempSrcLangView = view.findViewById<TextView>(R.id.ft_src_language)
            // A null or empty source code shows the ft_auto_language string instead of a locale
            // name.
            if (srcLanguageCode.isNullOrEmpty()) {
                mTempSrcLangView.setText(R.string.ft_auto_language)
            } else {
                mTempSrcLangView.text = Locale.forLanguageTag(srcLanguageCode).displayName
            }
            view.findViewById<TextView>(R.id.ft_dst_language).let {
                it.text = Locale.forLanguageTag(dstLanguageCode).displayName
                mCurrentDstLanguageCode = dstLanguageCode
            }
            view.findViewById<View>(R.id.ft_dst_language_click).setOnClickListener {
                // Without a callback the picker never opens, since a choice would have nowhere to
                // go.
                if (mILanguageSelectedCallback != null)
                    showLanguageSelectedDialog(it.context)
            }
        }
    }

    private fun closeResult(context: Context?) {
        if (context != null) {
            // Sent through the app-local broadcast manager, so only receivers registered in this
            // process for that action see it; the helper hides nothing itself here.
            LocalBroadcastManager.getInstance(context.applicationContext)
                .sendBroadcast(Intent(BROADCAST_ACTION_FLOATING_EXIT_MULTI))
        }
    }

    private fun toHiTranslate(context: Context?) {
        if (context != null) {
            try {
                // Tries to launch the installed app for HT_PKG_NAME first; a null intent or a
                // thrown exception falls through to the store page below.
                val intent = context.packageManager.getLaunchIntentForPackage(HT_PKG_NAME);
                if (intent != null) {
                    context.startActivity(intent)
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                // The market scheme opens the details page for the same package; if that start
                // throws, the exception is printed and ignored.
                intent.data = Uri.parse("market://details?id=${HT_PKG_NAME}")
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 悬浮球中的关闭页面
     * */
    fun hide() {
        // A bar or picker added to a container view is removed from it; otherwise removal goes
        // through WindowManager.
        mFloatView?.let {
            try {
                val wm = it.context.getSystemService(Service.WINDOW_SERVICE) as WindowManager
                (it.parent as? ViewGroup)?.removeView(it) ?: wm.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // Cleared even when removal threw, so the next show inflates a new bar.
        mFloatView = null
        mDialogView?.let {
            try {
                val wm = it.context.getSystemService(Service.WINDOW_SERVICE) as WindowManager
                (it.parent as? ViewGroup)?.removeView(it) ?: wm.removeView(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        mDialogView = null
        // The adapter and callback are dropped along with the views; a later picker gets a new
        // adapter from initDialogData.
        mLcLanguageAdapter = null
        mILanguageSelectedCallback = null
        mContentViewGroup = null
    }

    private fun showLanguageSelectedDialog(context: Context?) {
        if (null == context) return
        // An empty language list leaves nothing to pick, so the bar stays as it is.
        val list = mLcLanguage.languages()
        if (list.isEmpty())
            return
        val dialogView = createDialogView(context) ?: return
        // The bar is hidden while the picker shows; hideLanguageList reverses both.
        mFloatView?.let {
            it.visibility = View.GONE
        }
        // Made visible before the parent check, so reopening a picker that is already in the
        // container only unhides it.
        dialogView.visibility = View.VISIBLE
        if (mContentViewGroup != null) {
            if (dialogView.parent != null) {
                return
            }
            val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.BOTTOM
            params.bottomMargin =
                mContentViewGroup!!.context.resources.getDimensionPixelOffset(R.dimen.ft_float_bottom_margin)
            mContentViewGroup!!.addView(dialogView, params)
        } else {
            // Without a container the picker gets its own bottom overlay window, added or relaid
            // out.
            overlayViewParams().addDialogMenuToWindow(dialogView)
        }
    }

    private fun createDialogView(context: Context): View? {
        val dialogView = mDialogView
        if (null == dialogView) {
            @SuppressLint("InflateParams") val view =
                View.inflate(context, R.layout.ft_float_language_dialog, null)
            view.findViewById<View>(R.id.ft_language_list_bg_content)?.let {
                MyViewOutlineProvider(
                    context.resources.getDimensionPixelOffset(R.dimen.ft_corner_radius_12)
                        .toFloat()
                ).outline(it)
            }
            // initDialogView must run first because it sets the RecyclerView field that
            // initDialogData fills.
            initDialogView(view)
            initDialogData()
            return view
        }
        return dialogView
    }

    private fun initDialogData() {
        // Without a bar there is no context for the layout manager, so no adapter is set.
        val context = mFloatView?.context ?: return
        val list = mLcLanguage.languages()
        val adapter = LcLanguageAdapter(list, object : IItemClickListener {
            override fun onClick(item: LcLanguageBean?) {
                // The list closes before the callback runs; an item with a null code only closes
                // it.
                hideLanguageList()
                item?.code?.let { code ->
                    mILanguageSelectedCallback?.onSelected(code)
                }
            }
        }, getDefaultSelectedPosition(list));
        mDialogRecyclerView?.layoutManager = LinearLayoutManager(context);
        mDialogRecyclerView?.adapter = adapter
        mLcLanguageAdapter = adapter
    }

    private fun getDefaultSelectedPosition(list:List<LcLanguageBean>): Int {
        // Falls back to the first entry when there is no current code or no list.
        if (mCurrentDstLanguageCode.isNullOrEmpty())
            return 0
        if (list.isNullOrEmpty())
            return 0
        var pos = 0
        for (bean in list) {
            // First pass looks for a case-insensitive exact code match.
            if (mCurrentDstLanguageCode.equals(bean.code, true))
                return pos
            pos += 1
        }
        // 没有完全匹配时，按带地区代码的语言前缀匹配
        pos = 0
        // Second pass compares the current code with the part before the first hyphen; e.g.
        // current "zh" and codes ["en", "zh-CN"] find no exact match, then "zh-CN" splits to "zh"
        // and index 1 is returned.
        for (bean in list) {
            bean.code?.let { code ->
                if (code.contains("-")) {
                    val codes = code.split("-")
                    if (mCurrentDstLanguageCode.equals(codes[0], true))
                        return pos
                }
            }
            pos += 1
        }
        // No match in either pass selects index 0.
        return 0
    }

    private fun initDialogView(view: View?) {
        if (view != null) {
            mDialogView = view
            mDialogRecyclerView = view.findViewById(R.id.ft_float_language_list)
            mDialogCancelView = view.findViewById(R.id.ft_float_cancel)
        }
        // Cancel only swaps visibility back; the picker stays attached for reuse.
        mDialogCancelView?.setOnClickListener {
            hideLanguageList()
        }
    }

    private fun hideLanguageList() {
        mFloatView?.let { it.visibility = View.VISIBLE }
        mDialogView?.let { it.visibility = View.GONE }
    }

}
