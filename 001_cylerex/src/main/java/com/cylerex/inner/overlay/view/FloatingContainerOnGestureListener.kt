/*
 * Turns gestures on the floating container into messages for FloatingStateMachine, chosen by the
 * machine's current state when each gesture arrives. Taps, scrolls and double taps branch on that
 * state, while flings and long presses send one message in any state. Only the tap path also reads
 * the container's window position and width.
 */
package com.cylerex.inner.overlay.view

import android.view.GestureDetector
import android.view.MotionEvent

import com.cylerex.inner.overlay.state.FloatingStateMachine

class FloatingContainerOnGestureListener(private val container: FloatingContainer) :
    GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        // Branches are tested in order, so IdleState is matched before the broader StaticState
        // branch; a state matching none of them sends nothing.
        when (FloatingStateMachine.currentState()) {
            is FloatingStateMachine.FloatingState.StaticState.IdleState -> {
                val x = e?.rawX ?: 0F
                val currWidth = container.width
                // Window x of the container, so x - currX is the tap's offset inside it.
                val currX = (container.layoutParams as android.view.WindowManager.LayoutParams).x
                var totalLength = x - currX + currWidth / 2F
                // Only a tap on the left half, or far enough to the right, shows the button
                if (x - currX < currWidth / 2F) {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
                } else if (x > currWidth && totalLength > currWidth) {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
                }
            }
            is FloatingStateMachine.FloatingState.StaticState -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
            }
            is FloatingStateMachine.FloatingState.HighLightState -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
            is FloatingStateMachine.FloatingState.CopyState -> {
                // In the copy state a tap goes to the container's clip dispatch instead of a state
                // message.
                container.dispatchClip()
            }
        }
        return super.onSingleTapConfirmed(e)
    }

    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // Any scroll in a StaticState asks for detect; other states ignore scrolls.
        when (FloatingStateMachine.currentState()) {
            is FloatingStateMachine.FloatingState.StaticState -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_DETECT_ENTER)
            }
        }
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    override fun onDoubleTapEvent(e: MotionEvent): Boolean {
        // The detector reports the second tap's down, move and up here; acting only on up sends
        // one message per double tap.
        if (e?.action == MotionEvent.ACTION_UP) {
            when (FloatingStateMachine.currentState()) {
                is FloatingStateMachine.FloatingState.StaticState -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_HIGHLIGHT_ENTER)
                }

                is FloatingStateMachine.FloatingState.HighLightState -> {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
                }
            }
        }
        return super.onDoubleTapEvent(e)
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (e2?.action == MotionEvent.ACTION_UP) {
            // Sent for every fling ending in an up event, whatever the state.
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
        return super.onFling(e1, e2, velocityX, velocityY)
    }

    fun onScrollUp(e: MotionEvent?) {
    }

    override fun onLongPress(e: MotionEvent) {
        super.onLongPress(e)
        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_FIND_LOCATION_ENTER)
    }

}
