/*
 * A session's contract: start and stop it, report whether it is active, handle a CloseReason
 * event, and expose its access, participant, settings and statistic managers.
 */
package com.ixnevan.sdk.screensharing.internal;

public abstract interface SessionCallback
{
  public abstract boolean handleEvent(CloseReason paramTimeoutReason);

  public abstract boolean isActive();

  public abstract AccessControlManager getView();

  public abstract ParticipantManager getWindow();

  public abstract RemoteSettings getSettings();

  public abstract StatisticManager getListener();

  public abstract void start();

  public abstract void stop();
}
