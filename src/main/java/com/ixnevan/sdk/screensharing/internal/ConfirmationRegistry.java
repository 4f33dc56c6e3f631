package com.ixnevan.sdk.screensharing.internal;

public interface ConfirmationRegistry {
  /**
   * The callback is used when a registration already exists.
   */
  void register(Class<?> pAnswerClass, CallbackRegistration pAlreadyRegisteredCallback);

  void register(Object pStateHandler, CallbackRegistration pAlreadyRegisteredCallback);

  DialogView getDialog();
}
