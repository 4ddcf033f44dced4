/*
 * Builds a prompt card for screen-projection permission and gives callers a way to open the
 * activity that hosts it. YouTobeDialog stacks a hint image, a hint text and a wide confirm
 * button, with a close icon drawn over the top edge. It keeps no state of its own, so both buttons
 * only call back to the caller. DefaultPreview renders it inside the app theme, and
 * showYouTobeDialog starts ProjectionPermissionActivity from any Context.
 */
package com.cylerex.media.projection.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Button
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cylerex.media.projection.ui.ui.theme.HiOverlayTheme
import com.cylerex.media.projection.ui.ui.theme.primaryButtonBackground
import com.cylerex.overlay.R

const val EVENT_PROJECTION_PERMISSION_OK = "Permission_projection_ok"
const val EVENT_PROJECTION_PERMISSION_SHOW = "Permission_projection_dialog_show"

/**
 * Both actions are left to the caller's lambdas, so closing or advancing the flow depends entirely
 * on what the caller passes in.
 */
@Composable
fun YouTobeDialog(
    onOkClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    // Box draws its children in order, so the Row declared after the Column is painted over the
    // image and its close button stays tappable.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The width fixes the height through the 156:103 ratio, so a 312 dp wide card gets a
            // 206 dp tall image. FillBounds stretches the drawable to that box even if its own
            // proportions differ.
            Image(
                painter = painterResource(id = R.drawable.projection_permission_hint),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(156f / 103f),
                contentScale = ContentScale.FillBounds
            )
            // The hint is capped at three lines and ends with an ellipsis, so longer text is cut
            // off instead of making the card taller.
            Text(
                text = stringResource(R.string.projection_permission_hint),
                modifier = Modifier.padding(
                    start = 16.dp,
                    top = 12.dp,
                    end = 16.dp,
                    bottom = 16.dp
                ),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
            // A corner radius of 24 dp on a 48 dp tall button is half its height, which gives
            // fully rounded ends.
            Button(
                onClick = onOkClick,
                modifier = Modifier
                    .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp)
                    .fillMaxWidth()
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(
                    backgroundColor = MaterialTheme.colors.primaryButtonBackground,
                    contentColor = Color.White
                ),
                shape = MaterialTheme.shapes.medium.copy(
                    all = CornerSize(24.dp)
                ),
                content = {
                    Text(
                        text = stringResource(id = R.string.got_it),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.W500
                    )
                }
            )
        }
        // The Row spans the full width and arranges its content to the End, which puts the close
        // icon in the top trailing corner (left in right-to-left layouts).
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onCloseClick,
                content = {
                    Image(
                        painter = painterResource(id = R.drawable.ic_close),
                        contentDescription = ""
                    )
                }
            )
        }
    }
}

/**
 * The empty lambdas make both buttons do nothing in the preview.
 */
@Preview
@Composable
fun DefaultPreview() {
    HiOverlayTheme {
        YouTobeDialog(
            onOkClick = {

            },
            onCloseClick = {}
        )
    }
}

fun Context.showYouTobeDialog() {
    val intent = Intent(this, ProjectionPermissionActivity::class.java).apply {
        // Without FLAG_ACTIVITY_NEW_TASK, startActivity throws when the receiver is not an
        // Activity, such as an application or service context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
}
