/*
 * Turns gestures on the floating window into messages for the FloatingStateMachine, picking the
 * message by the machine's current state. A scroll from a static state sends WHAT_DETECT_ENTER,
 * and a single tap usually opens the menu or sends WHAT_LIGHT_ENTER. A double tap enters highlight
 * or sends WHAT_LIGHT_ENTER. Long presses and flings send fixed messages. In copy state a tap asks
 * the container to dispatch the clip. The listener keeps no state of its own and reads the
 * container's layout params, accessibility flag and subject.
 */
package com.cylerex.overlay.view

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.WindowManager

import com.cylerex.overlay.state.FloatingStateMachine

/**
 * 手势事件处理
 */
class FloatingGestureListener(private val container: FloatingContainer) :
    GestureDetector.SimpleOnGestureListener() {
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // Scroll events keep arriving during a drag, but the message is sent only while the
        // machine is still in a StaticState.
        if (FloatingStateMachine.currentState() is FloatingStateMachine.FloatingState.StaticState) {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_DETECT_ENTER)
        }
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

    fun onScrollUp(e: MotionEvent?) {

    }

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        when (FloatingStateMachine.currentState()) {
            is FloatingStateMachine.FloatingState.StaticState.IdleState -> {
                //透明悬浮窗
                val touchX = e?.rawX ?: 0f
                // The raw tap x is screen-based; the left-half check subtracts the window's x.
                val width = container.width
                val layoutParams = container.layoutParams as WindowManager.LayoutParams
                val x = layoutParams.x
                // Example: width 200 and window x 50 give half 100, and a tap at rawX 120 gives
                // 70, which is below 100, so the menu opens.
                val half = width / 2f
                if (touchX - x < half) {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
                } else if (touchX > width) {
                    //右侧
                    if (touchX - x + half > width) {
                        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
                    }
                }
            }
            is FloatingStateMachine.FloatingState.StaticState.DarkState,
            is FloatingStateMachine.FloatingState.StaticState.LightState -> {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_MENU_ENTER)
            }
            is FloatingStateMachine.FloatingState.HighLightState -> {
                //停止等待状态
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
            is FloatingStateMachine.FloatingState.CopyState -> {
                //已完成识别，准备点击复制
                container.dispatchClip()
            }
        }
        return super.onSingleTapConfirmed(e)
    }

    override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
        // Only the up event of the second tap acts, so the down and move events of a double tap
        // send nothing.
        if (e?.action == MotionEvent.ACTION_UP) {
            val currentState = FloatingStateMachine.currentState()
            if (currentState is FloatingStateMachine.FloatingState.StaticState) {
                // Without the accessibility service, code 5001 is pushed to mSubject instead of
                // entering highlight.
                if (!container.mAccessServiceEnable) {
                    container.mSubject.onNext(5001)
                } else {
                    FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_HIGHLIGHT_ENTER)
                }
            } else if (currentState is FloatingStateMachine.FloatingState.HighLightState) {
                FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
            }
        }
        return super.onDoubleTapEvent(e)
    }

    override fun onLongPress(e: MotionEvent?) {
        super.onLongPress(e)
        // Sent whatever the current state is.
        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_FIND_LOCATION_ENTER)
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent?,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // Only a fling whose ending event is ACTION_UP sends the message.
        if (e2?.action == (MotionEvent.ACTION_UP)) {
            FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_LIGHT_ENTER)
        }
        return super.onFling(e1, e2, velocityX, velocityY)
    }
}
