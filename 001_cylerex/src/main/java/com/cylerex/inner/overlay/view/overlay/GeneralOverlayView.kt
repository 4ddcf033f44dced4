package com.cylerex.inner.overlay.view.overlay

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import com.cylerex.inner.overlay.language.identifierLanguage
import com.cylerex.inner.overlay.language.matchTargetLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

private suspend fun GeneralOverlayView.updateContentLanguage(
    text: String?,
    voice: View,
    packageName: String,
    contentParams: WindowManager.LayoutParams,
    clickRect: Rect,
) {
    val language = identifierLanguage(text)
    val targetLanguage  = context.matchTargetLanguage(text)
    this.targetLanguage = targetLanguage
    // Views may only be touched on the main thread, so only the language detection above runs on
    // the caller's dispatcher.
    withContext(Dispatchers.Main) {
        voice.visibility = if (textSpeech.isLanguageAvailable(Locale.forLanguageTag(targetLanguage))) View.VISIBLE else View.GONE
        if (!TextUtils.isEmpty(text)) {
            preTranslate()
            // The translation runs only while contentView is attached, but the position below is
            // still recomputed.
            if (contentView.isAttachedToWindow) {
                dealNodeInfo(text, language, targetLanguage, packageName)
            }
        }
        contentParams.y = contentViewY(clickRect)
        try {
            // updateViewLayout throws if contentView is not attached to the window manager; the
            // error is logged and not rethrown.
            windowManager.updateViewLayout(contentView, contentParams)
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

fun Context.pendingShare(text: String, subject: String = ""): Boolean{
    return try {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // 创建所有可分享相关的选择
        val selectIntent = Intent.createChooser(intent, null)
        // Needed because this Context may not be an Activity.
        selectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
            this,
            100,
            selectIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
        pendingIntent.send()
        return true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}
