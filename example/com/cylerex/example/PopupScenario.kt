package com.cylerex.example

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.service.AccessService
import com.cylerex.inner.overlay.view.FloatingContainer
import com.cylerex.inner.overlay.view.PREFER_KEY_TRANSLATE_STYLE
import com.cylerex.inner.overlay.view.open
import com.cylerex.inner.overlay.view.overlay.BROADCAST_SIMPLE_CLICK
import com.cylerex.translate.kv.KeyValue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Locale

/**
 * The popups on a tapped text: with accessibility on, the user drags the bubble onto a text of the
 * host's screen (the bubble's detect), Android (played here) hands the bubble's start command to
 * the accessibility service, and the popup of the saved style (key_translate_style) shows for the
 * text under the bubble: general (card with buttons), simple (translation over the text, a tap
 * sends it) and speech (read aloud, spoken word highlighted). Then an input field is translated in
 * place and a second drag onto it restores it.
 */
fun runPopupScenario(host: ExampleHostActivity) {
    val app = host.application
    val main = shadowOf(Looper.getMainLooper())
    val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    // the user turns accessibility on again; the device has a French voice
    turnAccessibilityOn(app)
    ShadowSettings.setCanDrawOverlays(true)
    ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH)
    // the host's settings for the popups: the language pair a tapped text goes between
    KeyValue.defaultSharedPrefer()!!.edit().putString("key_overlay_text_language_tag", "en")
        .putString("key_overlay_edit_text_language_tag", "fr").commit()
    // the host's screen also has an input field
    val input = EditText(host).apply { id = android.R.id.edit; setText("The cat is very good") }
    (host.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).addView(input)
    main.idle()

    val heard = ArrayList<Intent>()
    LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { heard.add(intent) }
    }, IntentFilter().apply {
        listOf("BROADCAST_ACTION_CLIPBOARD_TEXT", "BROADCAST_ACTION_UPDATE_TRANSLATE_RECORD", BROADCAST_SIMPLE_CLICK)
            .forEach { addAction(it) }
    })
    val device = Device(host, main)
    if (windows(wm).none { it is FloatingContainer && it.isAttachedToWindow }) {
        app.open() // the host opens the bubble if an earlier part left it closed
        device.settle()
    }
    fun popup() = windows(wm).lastOrNull { it.isAttachedToWindow && it.visibility == View.VISIBLE &&
        it.findViewById<View>(R.id.tv_translation) != null }
    fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    val tts = { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()) }
    val hello = host.textView("Hello my friend")
    val cat = host.textView("The cat is very good")

    saveStyle("general")
    device.dragBubbleOnto(hello)
    device.waitFor { popup()?.takeIf { it.findViewById<View>(R.id.ll_menu).visibility == View.VISIBLE } }
    var view = popup()!!
    val at = view.layoutParams as WindowManager.LayoutParams
    println("popup: general on \"${view.text(R.id.tv_content)}\" -> \"${view.text(R.id.tv_translation)}\" card at y=${at.y}, ${if (at.y >= hello.screenRect().bottom) "below" else "above"} the text at ${hello.screenRect().toShortString()}")
    view.findViewById<View>(R.id.btn_copy).performClick(); main.idle()
    println("popup: copy -> clipboard broadcast \"${heard.last().getStringExtra("text")}\", toast \"${ShadowToast.getTextOfLatestToast()}\"")
    view.findViewById<View>(R.id.btn_voice).performClick(); main.idle()
    println("popup: speak -> TextToSpeech said \"${tts().lastSpokenText}\" in '${tts().currentLanguage.language}'")
    view.findViewById<View>(R.id.btn_star).performClick(); main.idle()
    println("popup: favourite -> update-record broadcast isChecked=${heard.last().getBooleanExtra("isChecked", false)} \"${heard.last().getStringExtra("translation")}\"")
    view.findViewById<View>(R.id.btn_shared).performClick()
    val chooser = shadowOf(app).nextStartedActivity
    println("popup: share -> ${chooser?.action} with \"${chooser?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)}\"")
    main.idleFor(Duration.ofMillis(500))
    println("popup: after share the card is ${if (view.isAttachedToWindow) "open" else "closed"}")
    device.dragBubbleOnto(cat)
    device.waitFor { popup()?.takeIf { it.findViewById<View>(R.id.ll_menu).visibility == View.VISIBLE } }
    view = popup()!!
    println("popup: general on \"${view.text(R.id.tv_content)}\" -> \"${view.text(R.id.tv_translation)}\"")
    view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    println("popup: Back -> card ${if (view.isAttachedToWindow) "open" else "closed"}")

    saveStyle("simple")
    device.dragBubbleOnto(cat)
    view = device.waitFor { popup()?.takeIf { it.text(R.id.tv_translation).isNotEmpty() } }
    val over = view.layoutParams as WindowManager.LayoutParams
    main.idleFor(Duration.ofMillis(500))
    println("popup: simple -> \"${view.text(R.id.tv_translation)}\" drawn at ${Rect(over.x, over.y, over.x + over.width, over.y + over.height).toShortString()} over the text at ${cat.screenRect().toShortString()}, tap hint ${if (view.findViewById<View>(R.id.lottie_guide).visibility == View.VISIBLE) "shown" else "hidden"}")
    view.performClick(); main.idle()
    val click = heard.last()
    println("popup: tap -> broadcast_simple_click ${click.getStringExtra("source_text")} (${click.getStringExtra("source_language")}) -> ${click.getStringExtra("target_text")} (${click.getStringExtra("target_language")}); popup ${if (view.isAttachedToWindow) "open" else "closed"}")

    saveStyle("speech")
    tts().clearLastSpokenText()
    device.dragBubbleOnto(hello)
    view = device.waitFor { popup()?.takeIf { tts().lastSpokenText != null } }
    println("popup: speech -> \"${view.text(R.id.tv_translation)}\", TextToSpeech said \"${tts().lastSpokenText}\"")
    // the engine reports the word it is speaking
    val tv = view.findViewById<TextView>(R.id.tv_translation)
    tts().utteranceProgressListener.onRangeStart("text_id", 8, 10, 0)
    main.idle()
    val spoken = (tv.text as? Spanned)?.let { s -> s.getSpans(0, s.length, ForegroundColorSpan::class.java).firstOrNull()?.let { s.substring(s.getSpanStart(it), s.getSpanEnd(it)) } }
    println("popup: engine at chars 8-10 -> highlighted \"$spoken\"")
    view.performClick(); main.idle()
    println("popup: tap -> ${heard.last().action} \"${heard.last().getStringExtra("target_text")}\"; popup ${if (view.isAttachedToWindow) "open" else "closed"}")

    device.dragBubbleOnto(input)
    device.waitFor { input.text.toString().takeIf { it != "The cat is very good" } }
    println("popup: input field -> \"${input.text}\" saved ${app.getSharedPreferences("prefer_overlay", Context.MODE_PRIVATE).all.filterKeys { it.endsWith("edit") }}")
    device.dragBubbleOnto(input)
    device.waitFor { input.text.toString().takeIf { it == "The cat is very good" } }
    println("popup: input field again -> \"${input.text}\"")

    KeyValue.defaultSharedPrefer()!!.edit().remove(PREFER_KEY_TRANSLATE_STYLE).commit()
    device.close()
    (input.parent as ViewGroup).removeView(input)
    main.idle()
}

private fun saveStyle(style: String) {
    KeyValue.defaultSharedPrefer()!!.edit().putString(PREFER_KEY_TRANSLATE_STYLE, style).commit()
}

private fun Activity.textView(text: String): TextView {
    val found = ArrayList<TextView>()
    fun collect(v: View) {
        if (v is TextView && v.text.toString() == text) found.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
    }
    collect(window.decorView)
    return found.first()
}

private fun View.screenRect(): Rect {
    val xy = IntArray(2).also { getLocationOnScreen(it) }
    return Rect(xy[0], xy[1], xy[0] + width, xy[1] + height)
}

/** Android and the user: the accessibility service with the host's window, and the finger. */
private class Device(val host: Activity, val main: ShadowLooper) {
    private val app = host.application
    private val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var controller: ServiceController<AccessService>? = null
    private var startId = 0

    fun settle() = repeat(6) { main.idle(); Thread.sleep(15) }

    fun <T> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            settle()
            get()?.let { return it }
        }
        error("popup: nothing came within ten seconds")
    }

    private fun bubble() = windows(wm).filterIsInstance<FloatingContainer>().first()

    /** Android hands the bubble's start command to the accessibility service, creating it once. */
    private fun deliverStartCommand() {
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.action == AccessService.ACTION_DOWN } ?: return
        val service = controller?.get() ?: Robolectric.buildService(AccessService::class.java, intent).create().also { c ->
            controller = c
            connect(c.get())
        }.get()
        shadowOf(service).setRootInActiveWindow(windowTree())
        service.onStartCommand(intent, 0, ++startId)
        settle()
    }

    /** The node tree Android gives the service for the host's screen. */
    private fun windowTree(): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
        className = FrameLayout::class.java.name
        packageName = host.packageName
        isVisibleToUser = true
        textViews(host.findViewById(android.R.id.content)).forEach { view ->
            val node = view.createAccessibilityNodeInfo()
            if (view is EditText) {
                // the service asks for view ids (flagReportViewIds); an action goes to the view
                node.viewIdResourceName = view.resources.getResourceName(view.id)
                shadowOf(node).setOnPerformActionListener { action, arguments ->
                    view.performAccessibilityAction(action, arguments).also { node.text = view.text }
                }
            }
            shadowOf(this).addChild(node)
        }
    }

    /** The user drags the bubble until its detector sits on [target], holds still, and lets go. */
    fun dragBubbleOnto(target: View) {
        val b = bubble()
        val p = b.layoutParams as WindowManager.LayoutParams
        val down = SystemClock.uptimeMillis()
        var x = p.x + b.width / 2f
        var y = p.y + b.height / 2f
        var t = down
        fun touch(action: Int) {
            val e = MotionEvent.obtain(down, t, action, x, y, 0)
            b.dispatchTouchEvent(e)
            e.recycle()
            settle()
        }
        touch(MotionEvent.ACTION_DOWN)
        deliverStartCommand()
        x += 40f; y += 40f; t += 20
        touch(MotionEvent.ACTION_MOVE)
        // in detect mode the bubble's bottom-right follows the finger: aim its detector at the text
        val goal = target.screenRect()
        val detector = b.findViewById<View>(R.id.floating)
        repeat(3) {
            val at = detector.screenRect()
            x += goal.centerX() - at.centerX(); y += goal.centerY() - at.centerY(); t += 20
            touch(MotionEvent.ACTION_MOVE)
        }
        // holding still: slow moves, then the detect delay passes
        repeat(2) {
            main.idleFor(Duration.ofMillis(100)); t = SystemClock.uptimeMillis()
            touch(MotionEvent.ACTION_MOVE)
        }
        main.idleFor(Duration.ofMillis(400))
        settle()
        t = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_UP)
        main.idleFor(Duration.ofMillis(500))
        settle()
    }

    fun close() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        controller?.destroy()
        settle()
    }
}
