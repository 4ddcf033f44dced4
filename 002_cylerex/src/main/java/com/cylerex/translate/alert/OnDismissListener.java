/*
 * Callback for a dismissal, given the dismissed object untyped.
 */
package com.cylerex.translate.alert;

public interface OnDismissListener {
    void onDismiss(Object o);
}
