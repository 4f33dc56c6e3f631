/*
 * Base class for the login handshake of a screen-sharing session. The static factory picks a
 * concrete handler from the runtime type of the session's connection info and immediately shows a
 * shared progress dialog. Each handler registers itself with the session on construction. Incoming
 * commands pass through setImageListener to per-command handler methods, some of which subclasses
 * must supply. Cancelling the dialog or any session error reports AuthCancelledOrError to the
 * session, while stop2 unregisters the handler and closes the dialog.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.DialogInterface;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.util.Formatter;
import java.util.Locale;

/**
 * Serves as both the session's callback and its command sink, so one object receives session
 * events and handshake commands.
 */
public abstract class BaseLoginHandler implements com.ixnevan.sdk.screensharing.internal.ScreenSharingCallback, CommandSink
{
  /**
   * Shared with subclasses: authentication results and outgoing commands go through it.
   */
  protected final SessionController session;

  protected final BuddyItem connectionInfo;

  /*
  * Message numbers of the show message command
  */
  public enum HandshakeError
  {
    /**
     * Codes run from 0 to 7 and are matched against the message number field of a show-message
     * command.
     */
    None(0), IncompatibleVersion_Update(1), FTNoGUIIsRunning(2), IncomingBlockedMeetingRunning(3), IncompatibleMeetingVersion(4), VideoChat_Blocked(5), LicenseRequired(6), IncomingBlockedRemoteSupportRunning(7);

    HandshakeError(int visualStudio)
    {
      m_code = visualStudio;
    }

    public final int getCode()
    {
      return m_code;
    }

    private final int m_code;

    /**
     * Scans all constants in a linear search. A code with no match, such as 42, yields None, which
     * handleShowMessage sends to its default branch.
     */
    public static HandshakeError fromCode(int messageNumber2)
    {
      for (HandshakeError error : HandshakeError.values())
      {
        if (error.getCode() == messageNumber2)
        {
          return error;
        }
      }

      return None;
    }
  }

  public enum RejectionReason
  {
    /**
     * Codes run from 0 to 11 with no gaps.
     */
    Unknown(0), NoIncomingOrBlocked(1), NoLanConnection(2), BlackListed(3), SmartAccessRejected(4), SmartAccessPresentationRejected(5), TVnotVisible(6), VersionIncompatible(7), HostedMeeting(8), ConnectionModeNotSupported(9), MultipleConnectionsNotSupported(10), LicenseRequired(11);
    private final int code;

    RejectionReason(int ident)
    {
      code = ident;
    }

    public final int getCode()
    {
      return code;
    }

    /**
     * An unmatched code falls back to Unknown rather than throwing, so callers always get a
     * non-null value.
     */
    public static RejectionReason fromCode(int type)
    {
      for (RejectionReason reason : values())
      {
        if (reason.getCode() == type)
        {
          return reason;
        }
      }

      return Unknown;
    }

  }

  public enum AuthResult
  {
    AuthCancelledOrError, AuthDenied, AuthOk, ServerWasRestarted, RestartElevatedFailed, ServerWasRestarted_WaitForNotification, AuthInProgress
  };

  /**
   * Creates a login handler for the given parameters.
   * 
   * @param session the session controller
   * @return returns null, if the {@link BuddyItem} of the given session are of an unsupported type.
   */
  public static ScreenSharingCallback create(SessionController session)
  {
    // Stays null when the connection info matches none of the branches, and that null is returned
    // to the caller. The first matching instanceof check wins.
    BaseLoginHandler handler = null;

    final BuddyItem connectionInfo = session.getSessionInfo();
    if (connectionInfo instanceof RemoteControlProperties)
    {
      handler = new ConnectingSessionState(session, (RemoteControlProperties) connectionInfo);
      // The dialog is shown only after the constructor returns, so subclass overrides of
      // onDialogReady run on a fully built object.
      handler.showLoginDialog();
    }
    else if (connectionInfo instanceof InstantSupportProperties)
    {
      handler = new InstantSupportLoginHandler(session, (InstantSupportProperties) connectionInfo);
      handler.showLoginDialog();
    }
    else if (connectionInfo instanceof InstantSupportSession)
    {
      handler = new AuthenticationHandler(session, (InstantSupportSession) connectionInfo);
      handler.showLoginDialog();
    }
    else if (connectionInfo instanceof RemoteSupportSession)
    {
      handler = new IncomingConnectionAuthHandler(session, (RemoteSupportSession) connectionInfo);
      handler.showLoginDialog();
    }
    else if ((connectionInfo instanceof MeetingProperties) || (connectionInfo instanceof FiletransferProperties))
    {
      handler = new OutgoingLoginHandler(session, connectionInfo);
      handler.showLoginDialog();
    }

    return handler;
  }

  /**
   * dispatchLoginCreated runs before connectionInfo is assigned. A callback reaching
   * getConnectionInfo during that call would see null, so keep this order in mind when moving
   * lines.
   */
  BaseLoginHandler(SessionController session, BuddyItem connectionInfo)
  {
    this.session = session;
    this.session.dispatchLoginCreated((CommandSink) this);
    this.connectionInfo = connectionInfo;
  }

  /**
   * Uses the singleton progress dialog. The cancel listener is installed even when the dialog is
   * already showing, but onDialogReady is called only when it is not, so a second handler does not
   * show it again.
   */
  void showLoginDialog()
  {
    final ProgressDialogController dialog = ProgressDialogController.getInstance();
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog)
      {
        // The user aborted the dialog
        session.setAuthenticated(AuthResult.AuthCancelledOrError);
      }
    });

    if (!dialog.isDialogShowing())
    {
      onDialogReady(dialog);
    }
  }

  /**
   * Hook for subclasses to prepare the dialog; the default just shows it.
   */
  protected void onDialogReady(ProgressDialogController dialog)
  {
    dialog.show();
  }

  /**
   * Unregisters the handler from the session before closing the dialog.
   */
  @Override
  public void stop2()
  {
    session.dispatchLoginFinished(this);

    DialogHolder.getListener().closeDialog();
  }

  @Override
  public void onStop()
  {

  }

  /**
   * Every status is treated as a failure: it is logged and authentication is reported as cancelled
   * or failed.
   */
  @Override
  public void setSessionListener(SessionStatus status)
  {
    Logging.error("Login", "connection error: " + status);
    session.setAuthenticated(AuthResult.AuthCancelledOrError);
  }

  /**
   * Routes each handshake command to its handler by command context. Unknown contexts are only
   * logged, so the handshake keeps waiting rather than failing.
   */
  @Override
  public void setImageListener(StreamCommand command)
  {
    Logging.info("Login", "received " + command.toString());
    switch (command.getCommandContext())
    {
      case TVCmdInfoBeforeAuthentication:
        handleInfoBeforeAuthentication(command);
        break;
      case TVCmdAuthenticate:
        handleAuthenticate(command);
        break;
      case TVCmdShowMessage:
        handleShowMessage(command);
        break;
      case TVCmdConnectionMode:
        handleConnectionMode(command);
        break;
      case TVCmdNewParticipantUpAndRunning:
        handleNewParticipant(command);
        break;
      case TVCmdNegotiateVersion:
        handleNegotiateVersion(command);
        break;
      default:
        Logging.error("Login", "unexpected command " + command.toString());
        break;
    }
  }

  protected abstract void handleNegotiateVersion(StreamCommand command);

  protected abstract void handleInfoBeforeAuthentication(StreamCommand command);

  /**
   * Collects client facts (version, language, connection type, platform, OS version and capability
   * flags) into one command. The subclass passes it through buildAuthRequest, and whatever that
   * returns is sent.
   */
  protected void sendInfoBeforeAuthentication()
  {
    final StreamCommand command = new StreamCommand(CommandContext.TVCmdInfoBeforeAuthentication);
    final Settings settings = Settings.getInstance();
    // Reads the connection info from the session again instead of using the field.
    final BuddyItem connectionInfo = session.getSessionInfo();

    command.put(CommandContext.SessionInfoField.Version, settings.getVersion());
    command.put(CommandContext.SessionInfoField.Lang, Settings.getInstance().getLanguage());
    command.put(CommandContext.SessionInfoField.ConnType, connectionInfo.protocol.getValue());
    command.put(CommandContext.SessionInfoField.OSType, ConnectionTypes.PlatformType.Android.getValue());
    command.put(CommandContext.SessionInfoField.OSVersion, Settings.getInstance().getOsVersion());
    command.put(CommandContext.SessionInfoField.CanVideoChatMode, false);
    command.put(CommandContext.SessionInfoField.MeetingCompatibilityFlags, 2);

    // add buddy info if existing
    BuddyListManager buddyList = KeepAliveManager.getInstance().getKeepAlive();
    // Account name and ID are added only when a keep-alive exists and reports online; otherwise
    // those fields are simply absent.
    if ((buddyList != null) && (buddyList.isOnline()))
    {
      command.put(CommandContext.SessionInfoField.BuddyName, buddyList.getAccountName());
      command.put(CommandContext.SessionInfoField.BuddyAccountID, buddyList.getAccountId());
    }

    command.put(CommandContext.SessionInfoField.PresentationName, "Android Participant");
    command.put(CommandContext.SessionInfoField.CanMeetingCommands, true);

    session.sendCommand(buildAuthRequest(command));
  }

  /**
   * Lets each handler type add its own fields or wrap the info command before it is sent.
   */
  protected abstract StreamCommand buildAuthRequest(StreamCommand command);

  /**
   * No-op by default; handlers that expect an authenticate reply override it.
   */
  protected void handleAuthenticate(StreamCommand command)
  {
  }

  protected void handleShowMessage(StreamCommand command)
  {
    // An unknown number maps to None and so lands in the default branch.
    HandshakeError messageNumber2 = HandshakeError.fromCode(command.getIntField(CommandContext.MessageField.MessageNumber).value);

    switch (messageNumber2)
    {
      case IncompatibleVersion_Update:
      {
        // inform in toast message about new version
        TvNotificationManager.showToast(R.string.tv_NewMajorVersion);
      }
        break;

      case FTNoGUIIsRunning:
      {
        Logging.error("Login", "received_ShowMessage() unexpected HandshakeMessage_FTNoGUIIsRunning");
      }
        break;
      default:
      {
        EmptyStringParam str = command.getStringField(CommandContext.MessageField.MessageText);
        // The command's own text is shown only when the string parameter's code is positive;
        // otherwise nothing is displayed.
        if (str.code > 0)
        {
          TvNotificationManager.showToast(str.payload);
        }
      }
        break;
    }
  }

  protected void handleConnectionMode(StreamCommand command)
  {
    final DisplayOption modeParam = command.getDisplayOption(CommandContext.ControlModeField.Mode);
    // A non-positive scale is treated as "no mode set" and only logged; the handshake continues.
    if (modeParam.scale <= 0)
    {
      Logging.error("Login", "TVCmdConnectionMode: no mode set");
    }
  }

  /**
   * No-op by default, as are the participant and session event callbacks below.
   */
  protected void handleNewParticipant(StreamCommand command)
  {

  }

  @Override
  public void onParticipantEvent(ChangeListener listener)
  {

  }

  @Override
  public void onSessionEvent(ConfirmationResult result)
  {

  }

  /**
   * Returns the info captured at construction, which is also the object the factory tested to
   * choose this handler.
   */
  @Override
  public BuddyItem getConnectionInfo()
  {
    return connectionInfo;
  }

  /**
   * Formats the version numbers from the settings into a string.
   */
  protected final String getVersionString()
  {
    final Settings settings = Settings.getInstance();
    final StringBuffer sbVersion = new StringBuffer();
    Formatter formatter = new Formatter(sbVersion, Locale.ENGLISH);
    formatter.format("", settings.getVersionMajor(), settings.getVersionMinor());
    formatter.close();
    return sbVersion.toString();
  }

}
