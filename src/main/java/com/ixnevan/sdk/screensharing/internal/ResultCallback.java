/*
 * Single-method callback that is handed a Dialog as its result.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ResultCallback {
    void onResult(Dialog view);
}
