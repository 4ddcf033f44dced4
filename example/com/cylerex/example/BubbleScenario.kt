package com.cylerex.example

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.state.FloatingStateMachine
import com.cylerex.inner.overlay.view.FloatingContainer
import com.cylerex.inner.overlay.view.FloatingManager
import com.cylerex.inner.overlay.view.close
import com.cylerex.inner.overlay.view.open
import com.cylerex.inner.overlay.view.showClipboardFloating
import com.cylerex.inner.overlay.view.menu.MenuView
import com.cylerex.translate.kv.KeyValue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

/**
 * The floating bubble: the host opened it at start; here it is closed and opened again, its states
 * step with the clock and the broadcasts, the user drags it (long press, move, release: it docks to
 * the nearer edge and the position is saved), taps it to open the menu, and picks translate-all,
 * which runs the accessibility route to the result screen.
 */
fun runBubbleScenario(host: ExampleHostActivity) {
    val app = host.application
    val main = shadowOf(Looper.getMainLooper())
    val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    ShadowSettings.setCanDrawOverlays(true)
    val settle = {
        repeat(8) { main.idle(); Thread.sleep(15) }
    }
    fun state() = FloatingStateMachine.currentState()?.name
    fun bubble() = windows(wm).filterIsInstance<FloatingContainer>().firstOrNull()
    fun handle() = bubble()?.findViewById<ImageView>(R.id.floating_handle)
    fun clock(ms: Long) { main.idleFor(Duration.ofMillis(ms)); settle() }
    fun show(what: String) {
        val b = bubble()
        val p = b?.layoutParams as? WindowManager.LayoutParams
        val res = handle()?.drawable?.let { d -> shadowOf(d).createdFromResId }
        val name = if (res != null && res != 0) app.resources.getResourceEntryName(res) else "-"
        println("bubble: $what -> state=${state()} window=${if (p == null) "none" else "${p.width}x${p.height} at ${p.x},${p.y}"}" +
            (if (b != null) " drawable=$name alpha=${handle()?.alpha} visibility=${visibilityName(b.visibility)}" else ""))
    }
    settle()
    show("at start")
    app.close()
    settle(); clock(300)
    show("close broadcast")
    clock(7000) // any dim timers of the start run out while invisible
    app.open()
    settle()
    while (bubble()?.isAttachedToWindow != true) clock(1) // shown on the next frame
    show("open broadcast")
    val p = bubble()?.layoutParams as? WindowManager.LayoutParams
    println("bubble: window type=${p?.type} flags=0x${Integer.toHexString(p?.flags ?: 0)} gravity=0x${Integer.toHexString(p?.gravity ?: 0)}; saved visible=${prefs().getBoolean(FloatingManager.PREFER_KEY_FLOATING_VISIBLE, false)}")
    clock(3000); show("after 3 s")
    clock(3000); show("after 3 more s")
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        Intent(FloatingManager.BROADCAST_ACTION_FLOATING_VISIBILITY).putExtra(FloatingManager.EXTRA_VISIBILITY, false))
    settle(); show("visibility false")
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        Intent(FloatingManager.BROADCAST_ACTION_FLOATING_VISIBILITY).putExtra(FloatingManager.EXTRA_VISIBILITY, true))
    settle(); show("visibility true")
    app.showClipboardFloating()
    settle(); show("clipboard broadcast")
    clock(5000); show("after 5 s")

    // the user long-presses the bubble, drags it towards the right and lets go: it docks to the nearer edge
    val bubble = bubble()!!
    val start = windowPosition(bubble)
    val downAt = SystemClock.uptimeMillis()
    touch(bubble, downAt, MotionEvent.ACTION_DOWN, start.first + 34f, start.second + 34f)
    println("bubble: finger down -> started ${startedActions(app)}")
    clock(600); show("long press")
    for (step in 1..4) touch(bubble, downAt, MotionEvent.ACTION_MOVE, start.first + 34f + 50f * step, start.second + 34f + 20f * step)
    settle(); show("dragged")
    touch(bubble, downAt, MotionEvent.ACTION_UP, start.first + 234f, start.second + 114f)
    settle(); show("released")
    println("bubble: saved position ${prefs().getInt(FloatingManager.PREFER_KEY_FLOATING_INIT_X, -1)},${prefs().getInt(FloatingManager.PREFER_KEY_FLOATING_INIT_Y, -1)}")

    // a tap on the bubble opens the menu
    tap(bubble, settle, ::clock)
    clock(300)
    show("tap")
    val menu = windows(wm).filterIsInstance<MenuView>().firstOrNull()
    println("bubble: menu window ${menu != null}")
    if (menu != null) printMenu(menu)

    // translate-all needs accessibility: the user turns it on again and Android connects the service
    turnAccessibilityOn(app)
    val serviceController = Robolectric.buildService(AccessService::class.java).create()
    val service = serviceController.get()
    connect(service)
    shadowOf(service).setRootInActiveWindow(windowTree(host))
    menu!!.findViewById<View>(R.id.tv_trans_all).performClick()
    settle(); show("translate all")
    clock(600); show("600 ms later")
    clock(300)
    println("bubble: menu window after the pick ${windows(wm).any { it is MenuView }}")
    // Android hands the start commands to the running accessibility service
    var resultIntent: Intent? = null
    val end = System.currentTimeMillis() + 10_000
    while (resultIntent == null && System.currentTimeMillis() < end) {
        shadowOf(app).nextStartedService?.let {
            println("bubble: service start ${it.action}")
            service.onStartCommand(it, 0, 1)
        }
        main.idle(); Thread.sleep(20)
        resultIntent = shadowOf(app).nextStartedActivity
    }
    val result = Robolectric.buildActivity(MultiTranslateActivity::class.java, resultIntent).setup().get()
    settle()
    println("bubble: result screen ${resultIntent?.component?.shortClassName}:")
    textViews(result.findViewById(R.id.result_layout)).forEach {
        val at = IntArray(2).also(it::getLocationOnScreen)
        println("bubble:   \"${it.text}\" at (${at[0]},${at[1]})")
    }
    // the user presses Home: the system closes its dialogs and the bubble leaves highlight
    app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    settle(); show("Home key")
    result.finish()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
    serviceController.destroy()
    settle()
}

private fun printMenu(menu: MenuView) {
    val center = menu.findViewById<View>(R.id.ib_dict)
    val cx = center.left + center.width / 2
    val cy = center.top + center.height / 2
    val panel = menu.findViewById<View>(R.id.floating_menu)
    println("bubble: menu panel ${panel.width}x${panel.height} at ${panel.x},${panel.y}")
    listOf(R.id.tv_trans_all, R.id.tv_move, R.id.tv_search, R.id.tv_close, R.id.tv_setting).forEach { id ->
        val item = menu.findViewById<ViewGroup>(id)
        val label = (item.getChildAt(0) as TextView).text
        val dx = item.left + item.width / 2 - cx
        val dy = item.top + item.height / 2 - cy
        println("bubble:   \"$label\" ${visibilityName(item.visibility)} offset $dx,$dy from the centre")
    }
}

private fun windowPosition(v: View) = (v.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }

/** A finger on the screen at raw (x, y); the view gets it in its own coordinates, as its window would. */
private fun touch(v: View, downAt: Long, action: Int, x: Float, y: Float) {
    val event = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0)
    val (wx, wy) = windowPosition(v)
    event.offsetLocation(-wx.toFloat(), -wy.toFloat())
    v.dispatchTouchEvent(event)
    event.recycle()
}

private fun tap(v: View, settle: () -> Unit, clock: (Long) -> Unit) {
    val (wx, wy) = windowPosition(v)
    val downAt = SystemClock.uptimeMillis()
    touch(v, downAt, MotionEvent.ACTION_DOWN, wx + 34f, wy + 34f)
    clock(50)
    touch(v, downAt, MotionEvent.ACTION_UP, wx + 34f, wy + 34f)
    settle()
}

private fun startedActions(app: android.app.Application): List<String?> {
    val list = ArrayList<String?>()
    while (true) list.add(shadowOf(app).nextStartedService?.action ?: break)
    return list
}

private fun prefs() = KeyValue.defaultSharedPrefer()!!

private fun visibilityName(v: Int) = when (v) { View.VISIBLE -> "visible"; View.GONE -> "gone"; else -> "invisible" }
