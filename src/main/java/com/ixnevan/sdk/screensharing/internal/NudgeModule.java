package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.sdk.screensharing.R;

/**
 * Implements a module to handle nudge messages.
 *
 * @implnote for RSCmds handles @ref RSCmdNudge.
 * @see #triggerNudge()
 */
class NudgeModule extends RemoteSupportModule {

  /** Creates a new Nudge module. */
  public NudgeModule() {
    super(ModuleType.Nudge, 1L);
  }

  @Override
  protected boolean onInitialize() {
    return true;
  }

  @Override
  protected boolean onStart() {
    return true;
  }

  @Override
  protected boolean onStop() {
    // The notification id cancelled here is 3.
    TvNotificationManager.cancelNotification(3);
    return true;
  }

  @Override
  public boolean handleRsCommand(RemoteSupportMessage msg) {
    boolean ok = super.handleRsCommand(msg);
    if (!ok) {
      switch (msg.getRemoteType()) {
        case RSCmdNudge:
          triggerNudge();
          ok = true;
          break;

        default:
          ok = false;
          break;
      }
    }

    return ok;
  }

  /** Triggers a nudge notification. */
  private void triggerNudge() {
    // The nudge is shown as major news, using its title resource.
    triggerInfo(InfoLevel.MajorNews, SessionEvent.Nudge, R.string.tv_rs_nudge_notification_title);
  }
}
