/*
 * Registers confirmation handlers by answer class or by handler object, and builds the dialog.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ConfirmationRegistry {
  void register(Class<?> pAnswerClass, DialogButtonEvent pAlreadyRegisteredCallback);

  void register(Object pStateHandler, DialogButtonEvent pAlreadyRegisteredCallback);

  Dialog createDialog();
}
