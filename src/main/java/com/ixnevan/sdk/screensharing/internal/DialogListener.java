package com.ixnevan.sdk.screensharing.internal;

import android.content.DialogInterface;

/**
 * Shows and closes the password dialog of an outgoing login.
 */
public interface DialogListener
{
  void showDialog(Marker marker, DialogInterface.OnCancelListener cancelListener);

  void closeDialog();
}
