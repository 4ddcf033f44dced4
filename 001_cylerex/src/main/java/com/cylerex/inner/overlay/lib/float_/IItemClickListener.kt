/*
 * Callback the language adapter invokes with the newly selected item, which may be null.
 */
package com.cylerex.inner.overlay.lib.float_

interface IItemClickListener {
    fun onClick(item: LcLanguageBean?)
}
