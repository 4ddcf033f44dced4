package com.cylerex.inner.media.projection.ui

import android.content.Intent
import android.graphics.Rect
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.TextViewCompat
import com.cylerex.inner.media.projection.ui.ui.theme.HiOverlayTheme
import com.cylerex.inner.media.projection.ui.ui.theme.overlayViewBackground
import com.cylerex.inner.overlay.R
import com.cylerex.inner.overlay.tools.isNetworkConnected

@Composable
fun DefaultPreview2() {
    HiOverlayTheme {
    }
}

/**
 * Draws one box per item in multiItems, at the item's pixel rect. Nothing is drawn until the
 * LiveData holds a list.
 */
@Composable
internal fun MultiTranslateScreen(viewModel: MultiViewModel, onBoxClick: () -> Unit) {
    val context = LocalContext.current
    // Tapping anywhere outside an item runs onBoxClick; an item's own clickable takes taps inside
    // its rect.
    Box(modifier = Modifier
        .fillMaxSize()
        .clickable(onClick = onBoxClick), contentAlignment = Alignment.TopStart) {

        // observeAsState has no initial value here, so items stays null until the first list is
        // posted. Until then only the tappable background shows.
        val items by viewModel.multiItems.observeAsState()
        // Items with a negative left or top are dropped rather than clamped, so an item starting
        // even one pixel above or left of the screen is not shown.
        items?.filter {
            it.rect.left>=0 && it.rect.top>=0
        }?.forEach {
            val (text, translation, translateStatus, rect) = it

            // These defaults are for a successful item: no tap action and the translation colour.
            // Only the error branches replace them.
            var onClick: () -> Unit = {}
            var value = ""

            var color = context.resources.getColor(R.color.mp_translation_color)

            if (it.isSuccess()) {
                // isSuccess() is taken to mean translation is non-null; if it can be true with a
                // null translation, this throws.
                value = translation!!
            } else {
                // error
                val isNetWorkConnected = context.isNetworkConnected()
                // A failure while the network is connected is shown as a gray service error that
                // does nothing on tap. Only the offline case gets a red message that opens the
                // wireless settings.
                if (isNetWorkConnected) {
                    // 服务 error
                    value = stringResource(R.string.text_translating_error)
                    color = context.resources.getColor(R.color.color_floating_failure_gray)
                } else {
                    // 网络不可用
                    value = stringResource(R.string.network_error)
                    color = context.resources.getColor(R.color.color_floating_failure_red)

                    onClick = {
                        context.startActivity(Intent("android.settings.WIRELESS_SETTINGS").apply {
                            // NEW_TASK is needed here, as in startMultiTranslateActivity, for
                            // starting an activity from this context.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                    }
                }
            }

            // Boxes are stacked in list order, so where rects overlap, a later item is drawn on
            // top and takes the tap.
            CreateWidget(rect, value, color, onClick)
        }
    }
}

/**
 * Draws one item as a rounded box of the rect's size, at the rect's position, with auto-sized
 * text.
 */
@Composable
fun CreateWidget(rect: Rect, text: String, textColor: Int, onClick: () -> Unit) {
    // The rect is in pixels and is converted to dp. The outer Box is aligned TopStart, so its
    // start/top padding places the item at the rect's position, e.g. left 300px at density 2 gives
    // 150dp.
    val offsetLeft = with(LocalDensity.current) { rect.left.toDp() }
    val offsetTop = with(LocalDensity.current) { rect.top.toDp() }
    val width = with(LocalDensity.current) { rect.width().toDp() }
    val height = with(LocalDensity.current) { rect.height().toDp() }

    // Modifier order matters here. The outer padding comes before width and height, so it moves
    // the box rather than shrinking it. Clickable comes before the inner 4dp padding, so taps on
    // that padding still count.
    Box(
        modifier = Modifier
            .padding(
                start = offsetLeft,
                top = offsetTop
            )
            .width(width)
            .height(height)
            .background(
                MaterialTheme.colors.overlayViewBackground,
                RoundedCornerShape(4.5.dp, 4.5.dp, 4.5.dp, 4.5.dp)
            )
            .clickable(onClick = onClick)
            .padding(start = 4.dp, end = 4.dp)
            ,
        contentAlignment = Alignment.CenterStart,
    ) {
        AutoSizeTextView(text, textColor)
    }
}

/**
 * Clamps negatives to zero, e.g. -3 gives 0 and 7 stays 7.
 */
private fun Int.toZero() = if (this < 0) 0 else this

@Composable
fun AutoSizeTextView(text: String, textColor: Int) {
    // The AppCompat theme wrapper is needed to create an AppCompatTextView from this context.
    val context = ContextThemeWrapper(
        LocalContext.current,
        androidx.appcompat.R.style.Theme_AppCompat
    )

    // The factory runs once per view, so text and textColor are set in update, which also runs
    // again when they change.
    AndroidView(factory = {
        AppCompatTextView(context).apply {
            // Auto-size shrinks the text from 14sp down to 5sp in 1sp steps until it fits the box,
            // which is sized to the item's rect.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                5.sp.value.toInt(),
                14.sp.value.toInt(),
                1.sp.value.toInt(),
                TypedValue.COMPLEX_UNIT_SP
            )
            // Start and vertical-centre gravity matches the box's CenterStart, so short text sits
            // at the left middle.
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
    }, update = {
        it.text = text
        it.setTextColor(textColor)
    })
}
