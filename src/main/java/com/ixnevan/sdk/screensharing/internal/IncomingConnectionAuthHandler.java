/*
 * Asks the local user to allow or deny an incoming remote-support connection. The constructor
 * sends a version negotiation at once. showLoginDialog then shows a non-cancelable dialog that
 * names the connecting party, with allow and deny buttons. Allow sends an accept confirmation and
 * sets authPending, and the session is marked authenticated only when the next connection-mode
 * command arrives. Deny sends a deny confirmation and marks the session denied straight away.
 * stop2 dismisses any open dialog and drops both button callbacks.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

class IncomingConnectionAuthHandler extends AbstractLoginHandler
{
  private Dialog authDialog = null;
  private boolean authPending = false;

  @Override
  protected void showLoginDialog()
  {
    showAuthDialog();
  }

  @Override
  protected void handleAuthenticate(StreamCommand cmd)
  {
  }

  @Override
  protected void handleConnectionMode(StreamCommand cmd)
  {
    super.handleConnectionMode(cmd);

    // The flag is cleared first, so a later connection-mode command does not authenticate the
    // session a second time.
    if (this.authPending) {
      this.authPending = false;
      this.session.setAuthenticated(BaseLoginHandler.AuthResult.AuthOk);
    }
  }

  @Override
  public void stop2()
  {
    super.stop2();
    // The field is cleared before dismissing, so the handler no longer holds the dialog even if
    // dismiss triggers other work.
    Dialog dialog = this.authDialog;
    this.authDialog = null;

    if (dialog != null) {
      dialog.dismiss();
    }
    this.m_OverrideUserAuthDialogPositive = null;
    this.m_OverrideUserAuthDialogNegative = null;
  }

  private void showAuthDialog()
  {
    buildAuthDialog();
  }

  private void buildAuthDialog()
  {
    ConfirmationRegistry confirmationRegistry = DialogHolder.getDialogFactory();

    // Not cancelable, so the only way to close the dialog is to pick allow or deny.
    this.authDialog = confirmationRegistry.createDialog();
    this.authDialog.setCancelable(false);

    int title = R.string.tv_qs_incomingRemoteSupportConnectionTitle;
    int messageFormat = R.string.tv_qs_incomingRemoteSupportConnectionMessage;
    this.authDialog.setTitle(title);
    // The message is the format string filled with the connecting party's display name.
    this.authDialog.setMessage(
      HelperFuncs.formatString(
      messageFormat, new Object[] { getConnectionInfo().getDisplayName() }));

    this.authDialog.setPositiveButton(R.string.tv_qs_allow);
    this.authDialog.setNegativeButton(R.string.tv_qs_deny);
    // callbacks are bound by field name
    confirmationRegistry.register(this, new DialogButtonEvent("m_OverrideUserAuthDialogPositive", this.authDialog.getButtonResult(), DialogButtonEvent.ButtonType.Positive));
    confirmationRegistry.register(this, new DialogButtonEvent("m_OverrideUserAuthDialogNegative", this.authDialog.getButtonResult(), DialogButtonEvent.ButtonType.Negative));

    this.authDialog.show();
  }

  private void onUserAuthAllow()
  {
    this.authPending = true;

    sendAuthenticated(ConfirmationResult.CONFIRMATION_ACCEPT);
    Logging.info("Login", "onUserAuthAllow: user accepted connection");
  }

  private void onUserAuthDeny()
  {
    sendAuthenticated(ConfirmationResult.CONFIRMATION_DENY);
    Logging.info("Login", "onUserAuthDeny: user rejected connection");
    this.session.setAuthenticated(BaseLoginHandler.AuthResult.AuthDenied);
  }

  /**
   * The version negotiation goes out as soon as the handler is built, before any dialog is shown.
   */
  IncomingConnectionAuthHandler(SessionController session, RemoteSupportSession remSession)
  {
    super(session, remSession);
    sendNegotiateVersion();
  }

  /**
   * Dismisses the dialog, then runs the accept path on a cached-pool thread instead of the thread
   * that delivered the button result.
   */
  public ResultCallback m_OverrideUserAuthDialogPositive = new ResultCallback()
  {
    @Override
    public void onResult(Dialog dialog)
    {
      dialog.dismiss();
      ExecutorType.CACHEDTHREADPOOL.execute(new Runnable()
      {
        @Override
        public void run()
        {
          IncomingConnectionAuthHandler.this.onUserAuthAllow();
        }
      });
    }
  };

  /**
   * Unlike the allow callback, the deny path runs right away on the thread that delivered the
   * result.
   */
  public ResultCallback m_OverrideUserAuthDialogNegative = new ResultCallback()
  {
    @Override
    public void onResult(Dialog dialog)
    {
      dialog.dismiss();
      IncomingConnectionAuthHandler.this.onUserAuthDeny();
    }
  };
}
