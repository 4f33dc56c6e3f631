/*
 * Makes each requested dialog a new ContentDialog built on the context from ContextHelper.
 */
package com.ixnevan.sdk.screensharing.internal;

public class ConnectionHandlerFactory extends DialogEventBinder
{
  @Override
  public final Dialog createDialog()
  {
    return new ContentDialog(ContextHelper.getContext());
  }
}
