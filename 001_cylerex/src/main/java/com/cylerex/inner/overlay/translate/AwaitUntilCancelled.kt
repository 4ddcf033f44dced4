/*
 * Suspends until the coroutine is cancelled and never resumes normally; on cancellation it hides
 * the loading view and clears multiJob.
 */
package com.cylerex.inner.overlay.translate

import android.content.Context
import com.cylerex.inner.media.projection.widget.markHideLoadingView
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun awaitUntilCancelled(context: Context): Nothing =
    suspendCancellableCoroutine<Nothing> { continuation ->
        continuation.invokeOnCancellation {
            context.markHideLoadingView()
            multiJob = null
        }
    }
