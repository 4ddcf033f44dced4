/*
 * FrameLayout for overlay windows that routes the back key to an optional listener and passes its
 * touches through a GestureDetector, whose callbacks it forwards to an optional delegate. Only a
 * null listener falls back to the superclass, so a listener that returns false still stops the
 * default back handling.
 */
package com.cylerex.overlay.view.overlay

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

class BaseOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes),
    GestureDetector.OnGestureListener {
    private lateinit var mGestureDetector: GestureDetector
    var setOnBackClickListener: BackClickListener? = null
    interface BackClickListener {
        fun onBackClickListener(): Boolean
    }

    init {
        mGestureDetector = GestureDetector(context, this)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // The key action isn't checked, so both the down and the up event with the back code reach
        // the listener.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return setOnBackClickListener?.onBackClickListener() ?: super.dispatchKeyEvent(event)
        } else {
            return super.dispatchKeyEvent(event)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The detector's result is ignored, so the return value comes only from FrameLayout's own
        // touch handling.
        mGestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    private var mGestureListener: GestureDetector.OnGestureListener? = null

    fun setGestureListener(l: GestureDetector.OnGestureListener) {
        mGestureListener = l
    }

    /**
     * With no delegate, onDown reports true so that the detector keeps tracking the gesture.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        return mGestureListener?.onDown(e) ?: true
    }

    override fun onShowPress(e: MotionEvent?) {
        mGestureListener?.onShowPress(e)
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return mGestureListener?.onSingleTapUp(e) ?: true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return mGestureListener?.onScroll(e1,e2,distanceX,distanceY) ?: true
    }

    override fun onLongPress(e: MotionEvent?) {
        mGestureListener?.onLongPress(e)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return mGestureListener?.onFling(e1,e2,velocityX,velocityY) ?: true
    }
}
