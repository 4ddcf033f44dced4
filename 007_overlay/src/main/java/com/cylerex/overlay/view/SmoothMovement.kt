/*
 * Turns a TextView's touch input into vertical drag-and-fling scrolling plus tapping of
 * ClickableSpan links. Each event goes to onTouchEvent, which first feeds a GestureDetector whose
 * callbacks are only forwarded to an optional outside listener. It then tracks one scroll pointer
 * and moves mScrollState from idle to dragging once the finger passes the touch slop. On release,
 * a fast enough drag hands its velocity to ViewFlinger, which steps an OverScroller on animation
 * frames. Drags and flings both move the view only through constrainScrollBy, and any state change
 * that leaves settling stops a running fling.
 */
package com.cylerex.overlay.view

import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.text.Selection
import android.text.Spannable
import android.text.method.ScrollingMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.Interpolator
import android.widget.OverScroller
import android.widget.TextView
import androidx.core.view.VelocityTrackerCompat
import androidx.core.view.ViewCompat
import kotlin.math.abs

class SmoothMovement(context: Context) : ScrollingMovementMethod(),
    GestureDetector.OnGestureListener {
    private val mGestureDetector: GestureDetector
    private var mContext: Context
    /**
     * Holds one of the SCROLL_STATE_ constants; change it only through setScrollState so a running
     * fling is stopped when the state leaves settling.
     */
    private var mScrollState: Int
    /**
     * Id, not index, of the pointer whose Y drives scrolling; the index is looked up again on each
     * move because indexes shift as pointers come and go.
     */
    private var mScrollPointerId = INVALID_POINTER
    private var mVelocityTracker: VelocityTracker? = null
    /**
     * Y in whole pixels, rounded by adding 0.5 and truncating, of the last position a drag was
     * applied at; before the slop is crossed it stays at the down position.
     */
    private var mLastTouchY = 0
    private val mTouchSlop: Int
    private val mMinFlingVelocity: Int
    private val mMaxFlingVelocity: Int
    /**
     * Created lazily on the first touch and tied to that widget for all later flings.
     */
    private var mViewFlinger: ViewFlinger? = null
    private var mGestureListener: GestureDetector.OnGestureListener? = null
    /**
     * The listener gets every GestureDetector callback; its return values do not change what
     * onTouchEvent returns.
     */
    fun setGestureListener(listener: GestureDetector.OnGestureListener) {
        this.mGestureListener = listener
    }

    init {
        mContext = context.applicationContext
        mScrollState = SCROLL_STATE_IDLE
        mGestureDetector = GestureDetector(context, this)
        val vc = ViewConfiguration.get(mContext)
        mTouchSlop = vc.scaledTouchSlop
        mMinFlingVelocity = vc.scaledMinimumFlingVelocity
        mMaxFlingVelocity = vc.scaledMaximumFlingVelocity
    }

    private fun setScrollState(state: Int) {
        // Repeated states are ignored; a change to idle or dragging stops the flinger, which is
        // how a new touch ends a fling in progress.
        if (state == mScrollState) {
            return
        }
        mScrollState = state
        if (state != SCROLL_STATE_SETTLING) {
            mViewFlinger?.stop()
        }
    }

    // Scrolls the view by the given delta, clamped so the content stays within the visible area.
    private fun constrainScrollBy(view: TextView, x: Int, y: Int) {
        var dx = x
        var dy = y
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        // The size comes from the on-screen visible rectangle, so a view clipped by its parent or
        // the screen gets a larger scroll range.
        val height = rect.height()
        val width = rect.width()
        val scrollX = view.scrollX
        val scrollY = view.scrollY
        // Caps scrollX at view.width minus the visible width; the lower bound of 0 is checked
        // after it, so it wins.
        if (view.width - scrollX - dx < width) {
            dx = view.width - scrollX - width
        }
        if (-scrollX - dx > 0) {
            dx = -scrollX
        }
        // Content height is the layout plus top and bottom padding, and the largest scrollY is
        // that minus the visible height. Example: layout 1000, padding 10 and 10, visible 400,
        // scrollY 500, dy 200 gives 320 < 400, so dy becomes 120 and scrollY ends at 620.
        if (view.layout.height + view.paddingBottom + view.paddingTop - scrollY - dy < height) {
            dy = view.layout.height + view.paddingBottom + view.paddingTop - scrollY - height
        }
        // Checked last so content shorter than the view stays at 0: content 300, visible 400,
        // scrollY 0, dy 50 first becomes -100, then 0.
        if (scrollY + dy < 0) {
            dy = -scrollY
        }
        view.scrollBy(dx, dy)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        // The detector sees every event before any other handling, including moves this method
        // later rejects.
        mGestureDetector.onTouchEvent(event)
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
        if (mViewFlinger == null) {
            mViewFlinger = ViewFlinger(widget)
        }
        var eventAddedToVelocityTracker = false
        val action = event.actionMasked
        val actionIndex = event.actionIndex
        // This copy goes to the VelocityTracker and must be recycled on every exit path, which is
        // why the early return below recycles it too.
        val vtev = MotionEvent.obtain(event)
        var x: Int
        var y: Int
        var line: Int
        var off: Int
        var link: Array<ClickableSpan?>
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                setScrollState(SCROLL_STATE_IDLE)
                mScrollPointerId = event.getPointerId(0)
                mLastTouchY = (event.y + 0.5f).toInt()
                x = event.x.toInt()
                y = event.y.toInt()
                // Converts touch coordinates to layout coordinates: drop the padding, then add the
                // scroll offset.
                x -= widget.totalPaddingLeft
                y -= widget.totalPaddingTop
                x += widget.scrollX
                y += widget.scrollY
                val layout: Layout = widget.layout
                line = layout.getLineForVertical(y)
                off = layout.getOffsetForHorizontal(line, x.toFloat())
                link = buffer.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java)
                // Selects the first span under the finger so the pressed link shows as selected;
                // the click itself waits for ACTION_UP.
                if (link.isNotEmpty()) {
                    Selection.setSelection(
                        buffer,
                        buffer.getSpanStart(link[0]),
                        buffer.getSpanEnd(link[0])
                    )
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // The newest pointer takes over, and its own Y becomes the reference so the
                // content does not jump.
                mScrollPointerId = event.getPointerId(actionIndex)
                mLastTouchY = (event.getY(actionIndex) + 0.5f).toInt()
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(mScrollPointerId)
                if (index < 0) {
                    Log.e(
                        "cjslog",
                        "Error processing scroll; pointer index for id $mScrollPointerId not found. Did any MotionEvents get skipped?"
                    )
                    vtev.recycle()
                    return false
                }
                val y2 = (event.getY(index) + 0.5f).toInt()
                // Positive when the finger moves up, which increases scrollY.
                var dy = mLastTouchY - y2
                if (mScrollState != SCROLL_STATE_DRAGGING) {
                    var startScroll = false
                    // Once movement passes the slop, the slop is taken off so scrolling starts
                    // from the slop edge without a jump. Example: slop 8, down at 100, move to 80
                    // gives dy 20, and 12 pixels are scrolled.
                    if (abs(dy) > mTouchSlop) {
                        if (dy > 0) {
                            dy -= mTouchSlop
                        } else {
                            dy += mTouchSlop
                        }
                        startScroll = true
                    }
                    if (startScroll) {
                        setScrollState(SCROLL_STATE_DRAGGING)
                    }
                }
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    mLastTouchY = y2
                    constrainScrollBy(widget, 0, dy)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (mScrollState == SCROLL_STATE_DRAGGING) {
                    // The up event is added before computing velocity so the last movement counts;
                    // the flag keeps it from being added again below.
                    mVelocityTracker!!.addMovement(vtev)
                    eventAddedToVelocityTracker = true
                    // Velocity is in pixels per second, capped at the system maximum, and negated
                    // because finger motion and scroll direction are opposite.
                    mVelocityTracker!!.computeCurrentVelocity(1000, mMaxFlingVelocity.toFloat())
                    var yVelocity = -VelocityTrackerCompat.getYVelocity(
                        mVelocityTracker,
                        mScrollPointerId
                    )
                    // Below the minimum fling speed the gesture ends without a fling and the state
                    // returns to idle.
                    if (abs(yVelocity) < mMinFlingVelocity) {
                        yVelocity = 0f
                    } else yVelocity = java.lang.Math.max(
                        -mMaxFlingVelocity.toFloat(),
                        Math.min(yVelocity, mMaxFlingVelocity.toFloat())
                    )
                    if (yVelocity != 0f) {
                        mViewFlinger?.fling(yVelocity.toInt())
                    } else {
                        setScrollState(SCROLL_STATE_IDLE)
                    }
                    resetTouch()
                } else {
                    // A release without dragging is treated as a tap on whatever link lies under
                    // the release point.
                    x = event.x.toInt()
                    y = event.y.toInt()
                    x -= widget.totalPaddingLeft
                    y -= widget.totalPaddingTop
                    x += widget.scrollX
                    y += widget.scrollY
                    val layout: Layout = widget.layout
                    line = layout.getLineForVertical(y)
                    off = layout.getOffsetForHorizontal(line, x.toFloat())
                    link = buffer.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java)
                    if (link.isNotEmpty()) {
                        link[0]!!.onClick(widget)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> resetTouch()
            MotionEvent.ACTION_POINTER_UP -> {
                val pointerId = event.getPointerId(actionIndex)
                if (pointerId == mScrollPointerId) {
                    // With the scroll pointer lifted, another pointer takes over: index 0 unless
                    // index 0 is the one leaving, then index 1.
                    val newIndex = if (actionIndex == 0) 1 else 0
                    mScrollPointerId = event.getPointerId(newIndex)
                    mLastTouchY = (event.getY(newIndex) + 0.5f).toInt()
                }
            }
        }
        // Every event that reaches this point, except a dragging ACTION_UP, is added to the
        // tracker here.
        if (!eventAddedToVelocityTracker) {
            mVelocityTracker?.addMovement(vtev)
        }
        vtev.recycle()
        return true
    }

    /**
     * Clears collected velocity samples so earlier movement does not feed a later fling.
     */
    private fun resetTouch() {
        mVelocityTracker?.clear()
    }

    override fun onTrackballEvent(widget: TextView?, text: Spannable?, event: MotionEvent?): Boolean {
        return super.onTrackballEvent(widget, text, event)
    }

    /**
     * Each gesture callback forwards to mGestureListener when set; otherwise the boolean ones
     * return false.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        return if (mGestureListener != null) mGestureListener!!.onDown(e) else false
    }

    override fun onShowPress(e: MotionEvent?) {
        if (mGestureListener != null) mGestureListener!!.onShowPress(e)
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return if (mGestureListener != null) mGestureListener!!.onSingleTapUp(e) else false
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        return if (mGestureListener != null) mGestureListener!!.onScroll(e1, e2, distanceX, distanceY) else false
    }

    override fun onLongPress(e: MotionEvent?) {
        if (mGestureListener != null) mGestureListener!!.onLongPress(e)
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        return if (mGestureListener != null) mGestureListener!!.onFling(e1, e2, velocityX, velocityY) else false
    }

    // Quintic ease-out curve used for fling deceleration.
    private val sQuinticInterpolator = Interpolator { t ->
        val tt = t - 1
        // f(t) = (t - 1)^5 + 1 runs from 0 to 1 with zero slope at the end, so the fling slows
        // smoothly to a stop; f(0.5) is about 0.97.
        tt * tt * tt * tt * tt + 1
    }

    /**
     * Runs a fling as a Runnable reposted on the widget's animation frames.
     */
    private inner class ViewFlinger(private val mView: TextView) : Runnable {
        private var mLastFlingY = 0
        private var mScroller: OverScroller? = null
        private var mEatRunOnAnimationRequest = false
        private var mReSchedulePostAnimationCallback = false
        override fun run() {
            disableRunOnAnimationRequests()
            val scroller = mScroller
            // The scroller starts at 0, so currY is total travel; only the change since the last
            // frame is applied, and constrainScrollBy clamps it at the content edges. Frames keep
            // coming until the scroller finishes, even after an edge has clamped dy to 0.
            if (scroller!!.computeScrollOffset()) {
                val y = scroller.currY
                val dy = y - mLastFlingY
                mLastFlingY = y
                constrainScrollBy(mView, 0, dy)
                postOnAnimation()
            }
            enableRunOnAnimationRequests()
        }

        fun fling(velocityY: Int) {
            // Resets the frame reference to match the scroller's start at 0; the limits are
            // unbounded because edges are handled by constrainScrollBy.
            mLastFlingY = 0
            setScrollState(SCROLL_STATE_SETTLING)
            mScroller!!.fling(0, 0, 0, velocityY, Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
            postOnAnimation()
        }

        fun stop() {
            // Drops a queued frame and ends the scroller so no further frame moves the view.
            mView.removeCallbacks(this)
            mScroller!!.abortAnimation()
        }

        /**
         * While run executes, postOnAnimation only records the request;
         * enableRunOnAnimationRequests then posts once, so a frame asking to continue is queued a
         * single time.
         */
        private fun disableRunOnAnimationRequests() {
            mReSchedulePostAnimationCallback = false
            mEatRunOnAnimationRequest = true
        }

        private fun enableRunOnAnimationRequests() {
            mEatRunOnAnimationRequest = false
            if (mReSchedulePostAnimationCallback) {
                postOnAnimation()
            }
        }

        fun postOnAnimation() {
            if (mEatRunOnAnimationRequest) {
                mReSchedulePostAnimationCallback = true
            } else {
                // Removes any queued copy before posting, so at most one frame callback is
                // pending.
                mView.removeCallbacks(this)
                ViewCompat.postOnAnimation(mView, this)
            }
        }

        init {
            // The interpolator property is set when SmoothMovement is built, before any flinger
            // can exist, because flingers are only made in onTouchEvent.
            mScroller = OverScroller(mContext, sQuinticInterpolator)
        }
    }

    companion object {
        /**
         * Values for mScrollState; only settling lets a fling keep running.
         */
        const val SCROLL_STATE_IDLE = 0
        const val SCROLL_STATE_DRAGGING = 1
        const val SCROLL_STATE_SETTLING = 2
        const val INVALID_POINTER = -1
    }
}
