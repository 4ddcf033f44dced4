package com.cylerex.inner.overlay.view

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.media.projection.ui.MultiTranslateActivity
import com.cylerex.inner.media.projection.ui.MultiViewItem
import com.cylerex.inner.overlay.state.FloatingStateMachine.FloatingState.StaticState.LightState
import com.cylerex.inner.overlay.translate.multiJob
import com.cylerex.inner.overlay.view.menu.getScreenWidth
import kotlinx.coroutines.Job
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertFalse
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.startup.InitializationProvider
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.state.FloatingStateMachine
import com.cylerex.inner.overlay.state.FloatingStateMachine.FloatingState
import com.cylerex.inner.overlay.view.menu.FloatingMenu
import com.cylerex.inner.overlay.view.menu.MenuView
import com.cylerex.translate.kv.KeyValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Tests the bubble's state machine, its window, its menu and the routes it starts.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingBubbleTest {

    private lateinit var app: Application
    private val main = shadowOf(Looper.getMainLooper())

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication()
        // Runs the androidx.startup initializers as a launch would, so KeyValue is ready.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ShadowSettings.setCanDrawOverlays(true)
        FloatingManager.init(app)
        // Must run before any window is added, so this test's windows reach the global
        // FloatingManager holds.
        oneWindowGlobal()
        await { state() == FloatingState.InvisibleState }
        openBubble()
    }

    /** FloatingManager is process-wide: its windows must be gone before Robolectric resets the window manager. */
    @After
    fun closeBubble() {
        app.close()
        // Advancing the clock each turn lets delayed removal work run.
        await(advanceMillis = 16) { state() == FloatingState.InvisibleState && bubble() == null && menu() == null }
    }

    @Test
    fun statesStepWithTheClockAndTheBroadcasts() {
        // Light turns Dark after 3 s, and Dark turns Idle after another 3 s. The clipboard
        // broadcast gives CopyState, which falls back to Light after 5 s.
        clock(3000)
        await { state() == FloatingState.StaticState.DarkState }
        clock(3000)
        await { state() == FloatingState.StaticState.IdleState }
        app.showClipboardFloating()
        await { state() == FloatingState.CopyState }
        clock(5000)
        await { state() == LightState }
    }

    @Test
    fun positionAndVisibilityAreKeptInKeyValue() {
        closeBubble()
        // Closing stores the bubble as not visible.
        assertFalse(prefs().getBoolean(FloatingManager.PREFER_KEY_FLOATING_VISIBLE, true))
        prefs().edit().putInt(FloatingManager.PREFER_KEY_FLOATING_INIT_X, 40)
            .putInt(FloatingManager.PREFER_KEY_FLOATING_INIT_Y, 120).commit()
        openBubble()
        assertEquals(40 to 120, params().x to params().y)
        assertTrue(prefs().getBoolean(FloatingManager.PREFER_KEY_FLOATING_VISIBLE, false))
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(FloatingManager.BROADCAST_ACTION_FLOATING_VISIBILITY)
            .putExtra(FloatingManager.EXTRA_VISIBILITY, false))
        await { bubble()!!.visibility == View.GONE }
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(FloatingManager.BROADCAST_ACTION_FLOATING_VISIBILITY)
            .putExtra(FloatingManager.EXTRA_VISIBILITY, true))
        await { bubble()!!.visibility == View.VISIBLE }
    }

    @Test
    fun longPressDragDocksToTheNearerEdgeAndSavesThePosition() {
        // 34 px in from the window's corner lands on the bubble.
        val (x, y) = params().x + 34f to params().y + 34f
        val downAt = SystemClock.uptimeMillis()
        touch(downAt, MotionEvent.ACTION_DOWN, x, y)
        // the finger down asks the accessibility service for the nodes under the detect ring
        assertEquals(AccessService.ACTION_DOWN, shadowOf(app).nextStartedService.action)
        // Holding for 600 ms counts as a long press.
        clock(600)
        await { state() == FloatingState.WorkingState.FindLocationState }
        touch(downAt, MotionEvent.ACTION_MOVE, x + 200, y + 60)
        touch(downAt, MotionEvent.ACTION_UP, x + 200, y + 60)
        await { state() == LightState }
        // The drop point lies right of centre, so x docks at screen width minus bubble width, and
        // y keeps the 60 px move.
        val docked = app.getScreenWidth() - params().width to y.toInt() - 34 + 60
        assertEquals(docked, params().x to params().y)
        // The default of -1 makes a missing key fail the check.
        assertEquals(docked, prefs().getInt(FloatingManager.PREFER_KEY_FLOATING_INIT_X, -1) to
            prefs().getInt(FloatingManager.PREFER_KEY_FLOATING_INIT_Y, -1))
    }

    @Test
    fun tapOpensTheMenuWithItsItemsOnACircle() {
        val menu = openMenu()
        val centre = menu.findViewById<View>(R.id.ib_dict).centre()
        val radius = app.resources.getDimension(R.dimen.gt_menu_radius).toDouble()
        // Items sit at 0°, 90°, 180° and 270° clockwise from the top: dx = r·sin, dy = −r·cos,
        // since screen y grows downward. The 1.5 px tolerance covers integer centres.
        listOf(R.id.tv_trans_all, R.id.tv_move, R.id.tv_close, R.id.tv_setting).forEachIndexed { i, id ->
            val (dx, dy) = menu.findViewById<View>(id).centre().let { it.first - centre.first to it.second - centre.second }
            val angle = Math.toRadians(90.0 * i)
            assertEquals(radius * sin(angle), dx.toDouble(), 1.5)
            assertEquals(-radius * cos(angle), dy.toDouble(), 1.5)
        }
        assertEquals(View.GONE, menu.findViewById<View>(R.id.tv_search).visibility)
    }

    @Test
    fun anIdleBubbleAwayFromTheLeftEdgeOpensTheMenuOnATapOnItsLeftHalf() {
        closeBubble()
        // x = 300 keeps the bubble away from the left edge.
        prefs().edit().putInt(FloatingManager.PREFER_KEY_FLOATING_INIT_X, 300).commit()
        openBubble()
        clock(3000)
        await { state() == FloatingState.StaticState.DarkState }
        clock(3000)
        await { state() == FloatingState.StaticState.IdleState }
        // dx = 10 hits the bubble's left half.
        tap(dx = 10f)
        clock(300)
        await { state() == FloatingState.MenuState }
    }

    @Test
    fun doubleTapGoesStraightToHighlight() {
        tap()
        // A second tap within 100 ms counts as a double tap.
        clock(100)
        tap()
        await { state() == FloatingState.HighLightState }
        assertTrue(startedActions().contains(AccessService.ACTION_NODES_START))
    }

    @Test
    fun translateAllRunsTheAccessibilityRouteToTheResultScreen() {
        // Accessibility is connected before the menu opens, so translate-all finds it on.
        val service = connectAccessibility()
        openMenu().findViewById<View>(R.id.tv_trans_all).performClick()
        await { state() == LightState }
        // 600 ms after Light, the machine moves on to HighLightState.
        clock(600)
        await { state() == FloatingState.HighLightState }
        assertTrue(startedActions().contains(AccessService.ACTION_NODES_START))
        // Android hands the start command to the running service
        service.onStartCommand(Intent(AccessService.ACTION_NODES_START), 0, 1)
        var started: Intent? = null
        // nextStartedActivity removes the intent it returns, so it is kept here.
        await { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(MultiTranslateActivity::class.java.name, started!!.component!!.className)
        val items = started!!.getParcelableArrayListExtra("nodes", MultiViewItem::class.java)!!
        assertEquals(listOf("Hello my friend", "The cat is very good"), items.map { it.text })
        // The rects are the node bounds: i = 0 gives (0,100,300,140), and i = 1 gives
        // (0,200,300,240).
        assertEquals(listOf(Rect(0, 100, 300, 140), Rect(0, 200, 300, 240)), items.map { it.rect })
    }

    @Test
    fun translateAllWithoutAccessibilityAsksTheHostForIt() {
        // Without accessibility, the host is asked by broadcast and the node scan never starts.
        val asked = record("action_broadcast_request_accessibility")
        openMenu().findViewById<View>(R.id.tv_trans_all).performClick()
        await { state() == LightState && asked.isNotEmpty() }
        clock(600)
        // Even after 600 ms the machine stays in Light.
        assertEquals(LightState, state())
        assertFalse(startedActions().contains(AccessService.ACTION_NODES_START))
    }

    @Test
    fun settingsItemOpensTheHostScreenAndTellsTheHost() {
        val clicks = record(FloatingMenu.ACTION_MENU_CLICK_SETTING)
        openMenu().findViewById<View>(R.id.tv_setting).performClick()
        await { state() == LightState && clicks.isNotEmpty() }
        val started = shadowOf(app).nextStartedActivity
        assertEquals("com.cylerex.translate.ACTION_FOR_MAIN" to app.packageName, started.action to started.`package`)
    }

    @Test
    fun backOrATouchOutsideTheMenuReturnsToLight() {
        openMenu().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        await { state() == LightState }
        // The menu window is gone 300 ms after leaving the menu.
        clock(300)
        assertNull(menu())
        // ACTION_OUTSIDE is what a window gets for a touch outside its bounds.
        val outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0)
        openMenu().dispatchTouchEvent(outside)
        await { state() == LightState }
    }

    @Test
    fun homeOrRecentsCancelsARunningMultiTranslate() {
        FloatingStateMachine.sendMessage(FloatingStateMachine.WHAT_HIGHLIGHT_ENTER)
        await { state() == FloatingState.HighLightState }
        // A fresh Job is stored as multiJob so its cancellation can be seen.
        val job = Job().also { multiJob = it }
        // Android sends this broadcast when Home or Recents is pressed.
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        await { state() == LightState }
        assertTrue(job.isCancelled)
    }

    private fun connectAccessibility(): AccessService {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${AccessService::class.java.name}")
        val service = Robolectric.buildService(AccessService::class.java).create().get()
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply {
            packageName = app.packageName
            isVisibleToUser = true
            listOf("Hello my friend", "The cat is very good").forEachIndexed { i, text ->
                shadowOf(this).addChild(AccessibilityNodeInfo.obtain().apply {
                    this.text = text
                    className = TextView::class.java.name
                    isVisibleToUser = true
                    setBoundsInScreen(Rect(0, 100 * (i + 1), 300, 100 * (i + 1) + 40))
                })
            }
        })
        return service
    }

    private fun openMenu(): MenuView {
        tap()
        clock(300)
        // 300 ms lets the single tap outlast the double-tap wait.
        await { state() == FloatingState.MenuState && menu() != null }
        return menu()!!
    }

    private fun tap(dx: Float = 34f) {
        val (x, y) = params().x + dx to params().y + 34f
        val downAt = SystemClock.uptimeMillis()
        touch(downAt, MotionEvent.ACTION_DOWN, x, y)
        clock(50)
        touch(downAt, MotionEvent.ACTION_UP, x, y)
    }

    /** A finger at screen (x, y); the bubble gets it in its own coordinates, as its window would. */
    private fun touch(downAt: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0)
        // Shifting by minus the window position turns screen coordinates into the bubble's own.
        event.offsetLocation(-params().x.toFloat(), -params().y.toFloat())
        bubble()!!.dispatchTouchEvent(event)
    }

    /**
     * This drains every recorded start, so a later call sees only newer ones.
     */
    private fun startedActions() = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    /**
     * Receivers run on the main looper, so the list fills while await idles it.
     */
    private fun record(action: String) = ArrayList<Intent>().also { got ->
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                got.add(intent)
            }
        }, IntentFilter(action))
    }

    private fun View.centre() = (left + width / 2) to (top + height / 2)
    private fun menu() = windows().filterIsInstance<MenuView>().firstOrNull()
    private fun prefs() = KeyValue.defaultSharedPrefer()!!
    /**
     * A process has one window manager global, and the process-wide FloatingManager keeps the window
     * manager of the first test's application; Robolectric makes a new global for each test.
     */
    private fun oneWindowGlobal() {
        val wm = FloatingManager.windowManager
        // mGlobal is a private field read by reflection.
        val global = wm.javaClass.getDeclaredField("mGlobal").apply { isAccessible = true }.get(wm)
        // This test's windows then go through the global the FloatingManager already uses.
        ReflectionHelpers.setStaticField(Class.forName("android.view.WindowManagerGlobal"), "sDefaultWindowManager", global)
    }

    private fun openBubble() {
        app.open()
        await { state() == LightState && bubble() != null }
        // the window shows on the next frame; the bubble's timers and its removal need it shown
        await(advanceMillis = 1) { bubble()!!.isAttachedToWindow }
    }

    private fun state() = FloatingStateMachine.currentState()
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
    private fun bubble() = windows().filterIsInstance<FloatingContainer>().firstOrNull()
    private fun params() = bubble()!!.layoutParams as WindowManager.LayoutParams

    private fun clock(ms: Long) = main.idleFor(Duration.ofMillis(ms))

    /** Runs the main looper while the state machine's thread works, until [done] holds (20 s at most: the first test also loads the classes). */
    private fun await(advanceMillis: Long = 0, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // The message names the state and the open windows, to show where it stuck.
            assertTrue("timed out in ${state()?.name} with ${windows()}", System.currentTimeMillis() < end)
            main.idleFor(Duration.ofMillis(advanceMillis))
            Thread.sleep(10)
        }
        // Three more passes let work posted right after the condition settle.
        repeat(3) { main.idle(); Thread.sleep(10) }
    }

}
