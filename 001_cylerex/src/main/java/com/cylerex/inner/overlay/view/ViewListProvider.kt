/*
 * Each invocation of ViewListProvider() yields a fresh, empty, mutable view list.
 */
package com.cylerex.inner.overlay.view

import android.view.View

object ViewListProvider : () -> ArrayList<View> by { ArrayList() }
