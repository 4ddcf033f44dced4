/*
 * A FrameLayout for overlays that hands the back-key release to an optional BackClickListener and
 * runs its own touch events through a GestureDetector built with itself as the listener. Each
 * gesture callback is forwarded to an optional delegate from setGestureListener, and with none set
 * the Boolean callbacks return true, so every gesture counts as handled.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

class BaseOverlayView : FrameLayout, GestureDetector.OnGestureListener {
    /**
     * Holds the back listener, which is read and replaced through getSetOnBackClickListener and
     * setSetOnBackClickListener.
     */
    private var setOnBackClickListener: BackClickListener? = null
    private lateinit var mGestureDetector:android.view.GestureDetector
    private var mGestureListener: GestureDetector.OnGestureListener? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    /**
     * The shorter constructors all chain here, so the lateinit detector is set on every
     * construction path before onTouchEvent reads it.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes){
        mGestureDetector = GestureDetector(context,this)
    }

    // Back key release goes to the listener when one is set
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // A listener that returns false is still non-null, so the elvis does not apply: the
            // release is reported unhandled and super never sees it, and only with no listener
            // does super get the event.
            setOnBackClickListener?.onBackClickListener() ?: super.dispatchKeyEvent(event)
        } else
            super.dispatchKeyEvent(event)
    }

    fun getSetOnBackClickListener(): BackClickListener? {
        return setOnBackClickListener
    }

    fun setSetOnBackClickListener(setOnBackClickListener: BackClickListener?) {
        this.setOnBackClickListener = setOnBackClickListener
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A down the detector handles is consumed, so the rest of the gesture reaches it.
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    interface BackClickListener {
        fun onBackClickListener(): Boolean
    }

    fun setGestureListener(l: GestureDetector.OnGestureListener) {
        mGestureListener = l
    }

    override fun onDown(e: MotionEvent?): Boolean {
        // A delegate that returns false here makes the detector report the down as unhandled, so
        // onTouchEvent falls back to the FrameLayout's own handling.
        return mGestureListener?.onDown(e) ?: true
    }

    override fun onShowPress(e: MotionEvent?) {
        mGestureListener?.onShowPress(e)
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return mGestureListener?.onSingleTapUp(e) ?: true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return mGestureListener?.onScroll(e1, e2, distanceX, distanceY) ?: true
    }

    override fun onLongPress(e: MotionEvent?) {
        mGestureListener?.onLongPress(e)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return mGestureListener?.onFling(e1, e2, velocityX, velocityY) ?: true
    }
}
