package com.cylerex.inner.media.projection.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Null until first set; the screen then draws no items.
 */
class MultiViewModel : ViewModel() {
    val multiItems = MutableLiveData<List<MultiViewItem>>()
}
