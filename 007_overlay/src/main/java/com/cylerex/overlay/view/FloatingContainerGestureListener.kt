/*
 * Turns gestures on the floating container into FloatingStateMachine messages, and the message
 * depends on the machine's state when the gesture arrives. A scroll in a static state asks for
 * detect mode. A double tap moves a static state to highlight, or pushes alert code 5001 to the
 * container's subject when mAccessServiceEnable is false, and moves highlight to light. A single
 * tap opens the menu or dispatches the clip in copy state. A long press and a fling send their
 * messages without checking state.
 */
package com.cylerex.overlay.view

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowManager
import com.cylerex.overlay.state.FloatingStateMachine
import com.cylerex.overlay.state.FloatingStateMachine.FloatingState

class FloatingContainerGestureListener(private val container: FloatingContainer): GestureDetector.SimpleOnGestureListener() {
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // Only StaticState subtypes react, and every other state passes the scroll through to the
        // superclass.
        when(val state = FloatingStateMachine.currentState()) {
            is FloatingState.StaticState -> FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_DETECT_ENTER)
        }
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    fun onScrollUp(e: MotionEvent?) {

    }

    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        // onDoubleTapEvent is called for the down, move and up events of the second tap, so
        // filtering on ACTION_UP acts once per double tap.
        if (e?.action == MotionEvent.ACTION_UP) {
            when(val state = FloatingStateMachine.currentState()) {
                is FloatingState.StaticState -> {
                    if (!container.mAccessServiceEnable) {
                        container.mSubject.onNext(5001)
                    } else {
                        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_HIGHLIGHT_ENTER)
                    }
                }
                is FloatingState.HighLightState -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                }
            }
        }
        return super.onDoubleTapEvent(e)
    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        // This callback runs only after the detector has ruled out a double tap, so it cannot
        // overlap the double-tap handling above.
        when (val state =  FloatingStateMachine.currentState()) {
            is FloatingState.StaticState.DarkState,is FloatingState.StaticState.LightState ->
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
            is FloatingState.StaticState.IdleState -> {
                // A null event gives tapX 0, which falls below half the width of a laid-out
                // container and opens the menu.
                val tapX = e?.rawX?:0f
                val containerWidth = container.width
                // The cast requires the container to have been added through WindowManager, and
                // other params types throw ClassCastException.
                val floatX = (container.layoutParams as WindowManager.LayoutParams).x
                // tapX is a raw screen coordinate. With width 200 and floatX 300, a tap at 450
                // gives 450 - 300 + 100 = 250, which is above 200 and opens the menu, while a tap
                // at 350 gives 150 and does nothing. Taps from width/2 up to width do nothing.
                if (tapX < containerWidth/2f) {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
                } else if (tapX > containerWidth){
                    val tapRemainingX = tapX - floatX + containerWidth/2f
                    if (tapRemainingX > containerWidth) {
                        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
                    }
                }
            }
            is FloatingState.HighLightState -> FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            is FloatingState.CopyState -> container.dispatchClip()
        }
        return super.onSingleTapConfirmed(e)
    }

    override fun onLongPress(e: MotionEvent?) {
        super.onLongPress(e)
        // A long press sends find-location in every state, after the superclass handler has run.
        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_FIND_LOCATION_ENTER)
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // e2 is the event that ends the fling, so only a fling that finishes on ACTION_UP switches
        // to light.
        if (e2?.action == MotionEvent.ACTION_UP) {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
        return super.onFling(e1, e2, velocityX, velocityY)
    }
}
