/*
 * Package-private interface through which implementers hand out an Android Activity.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;

abstract interface ActivityProvider2
{
  public abstract Activity getActivity();
}
