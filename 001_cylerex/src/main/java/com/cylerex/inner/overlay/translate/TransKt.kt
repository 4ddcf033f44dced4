/*
 * Holds only a file-private tag constant named Trans.
 */
package com.cylerex.inner.overlay.translate

private const val TAG = "Trans"
