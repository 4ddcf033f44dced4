/*
 * Small extension helpers on Context, Activity, Dialog, View, Configuration and TextView for
 * finding views, getting an inflater, display metrics and configuration, and reading orientation
 * and screen-layout flags.
 */
package com.cylerex.overlay.tools

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.IdRes

@Deprecated(message = "Inline", replaceWith = ReplaceWith("this"))
inline val Context.ctx: Context
    get() = this

@Deprecated(message = "Inline", replaceWith = ReplaceWith("this"))
inline val Activity.act: Activity
    get() = this


/**
 * Returns the first child of the android.R.id.content container, which is the root of the layout
 * given to setContentView; null if the container is not found or is empty.
 */
inline val Activity.contentView: View?
    get() = findOptional<ViewGroup>(android.R.id.content)?.getChildAt(0)

/**
 * T is not checked here, so asking for the wrong view type fails with a ClassCastException where
 * the result is used.
 */
inline fun <T : View> View.find(@IdRes id: Int): T   = findViewById(id)
inline fun <T : View> Activity.find(@IdRes id: Int): T = findViewById(id)
inline fun <T : View> Dialog.find(@IdRes id: Int): T = findViewById(id)
/**
 * The reified safe cast returns null both when the id is absent and when the view is not a T.
 */
inline fun <reified T : View> View.findOptional(@IdRes id: Int): T? = findViewById<View>(id) as? T
inline fun <reified T : View> Activity.findOptional(@IdRes id: Int) : T? = findViewById<View>(id) as? T
inline fun <reified T : View> Dialog.findOptional(@IdRes id: Int): T? = findViewById<View>(id) as? T


inline val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

inline val Context.displayMetrics : DisplayMetrics
    get() = resources.displayMetrics

inline val Context.configuration : Configuration
    get() = resources.configuration

inline val Configuration.portrait : Boolean
    get() = orientation == Configuration.ORIENTATION_PORTRAIT

inline val Configuration.landscape : Boolean
    get() = orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * Tests only the SCREENLAYOUT_LONG_YES bit of screenLayout.
 */
inline val Configuration.long : Boolean
    get() = (screenLayout and Configuration.SCREENLAYOUT_LONG_YES) != 0

/**
 * Only the setter has an effect: it resolves the colour resource and applies it, while the getter
 * always reports 0.
 */
var TextView.textColorResource: Int
    get() = 0
    set(value) = setTextColor(context.resources.getColor(value))
