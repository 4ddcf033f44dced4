/*
 * Receives an alert's confirm or cancel choice, with the alert.
 */
package com.cylerex.translate.alert;

public interface OnItemClickListener {
    void onConfirm(AlertView alertView);
    void onCancel(AlertView alertView);
}
