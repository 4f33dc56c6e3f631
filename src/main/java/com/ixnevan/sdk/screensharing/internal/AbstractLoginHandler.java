/*
 * Runs the partner side of the login handshake before authentication. handleNegotiateVersion
 * checks the partner's version string and, on the new protocol, sends the pre-authentication info.
 * handleInfoBeforeAuthentication then copies the partner's session fields into connectionInfo and
 * checks its feature flags, connection type, preferred mode and license bit, in that order. The
 * first check that fails goes through showError, which tells the partner why, denies
 * authentication and reports a local connection event. When every check passes,
 * onConnectionModeAccepted is called, a hook that is empty here.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

abstract class AbstractLoginHandler extends BaseLoginHandler {

  AbstractLoginHandler(SessionController session, BuddyItem buddy) {
    super(session, buddy);
  }

  @Override
  protected void handleNegotiateVersion(StreamCommand cmd) {
    BytesField field = cmd.getBytesField(CommandContext.DataField.Data);
    // The partner's version bytes arrive in the same Data field that sendNegotiateVersion fills.
    // Both failure branches below end the login with AuthCancelledOrError and do not send a denial
    // message.
    if (session.negotiateVersion(field.payload)) {
      // Only a partner on the new protocol can take the info-before-authentication exchange, so an
      // older partner cancels the login even when negotiation succeeds.
      if (session.isNewProtocol()) {
        this.sendInfoBeforeAuthentication();
      } else {
        Logging.error("Login", "onTVCmdNegotiateVersion partner doesn't support info before authentication");
        session.setAuthenticated(AuthResult.AuthCancelledOrError);
      }
    } else {
      Logging.error("Login", "onTVCmdNegotiateVersion negotiation failed");
      session.setAuthenticated(AuthResult.AuthCancelledOrError);
    }
  }

  @Override
  protected StreamCommand buildAuthRequest(StreamCommand request) {
    int limit = LicenseSettings.getInstance().getConnectionLimit();
    // A limit of 0 leaves LicenseFeatures out of the request entirely rather than sending a zero.
    if (limit != 0) {
      request.put(CommandContext.SessionInfoField.LicenseFeatures, limit);
    }

    request.put(CommandContext.SessionInfoField.ServerConnType, this.connectionInfo.protocol.getValue());
    return request;
  }

  @Override
  protected void handleInfoBeforeAuthentication(StreamCommand cmd) {
    IntField licenseFeatures = cmd.getIntField(CommandContext.SessionInfoField.LicenseFeatures);
    // A type above 0 marks a field the partner actually sent. Absent fields leave the earlier
    // connectionInfo values and license settings untouched.
    if (licenseFeatures.type > 0) {
      LicenseSettings.getInstance().setParticipantLimit(licenseFeatures.value);
    }

    EmptyStringParam displayName = cmd.getStringField(CommandContext.SessionInfoField.DisplayName);
    if (displayName.code > 0) {
      connectionInfo.login = displayName.payload;
    }

    EmptyStringParam presentationName = cmd.getStringField(CommandContext.SessionInfoField.PresentationName);
    if (presentationName.isSuccess()) {
      connectionInfo.alias = presentationName.payload;
    }

    IntField buddyId = cmd.getIntField(CommandContext.SessionInfoField.BuddyAccountID);
    if (buddyId.type > 0) {
      connectionInfo.groupId = buddyId.value;
    }

    IntField osType = cmd.getIntField(CommandContext.SessionInfoField.OSType);
    if (osType.type > 0) {
      connectionInfo.accountType = ConnectionTypes.PlatformType.fromValue(osType.value);
    }

    LongField featureFlags = cmd.getLongField(CommandContext.SessionInfoField.RSFeatureFlags);
    // Flags default to 0 when absent, so in a screen sharing SDK build a partner that sends no
    // flags fails the check below.
    long longFlags = 0;
    if (featureFlags.type > 0) {
      longFlags = featureFlags.value;
    }

    // All three bits of mask 0xd (bits 0, 2 and 3) must be set. For example, flags 0x0F & 0xD = 13
    // passes, while 0x09 & 0xD = 9 is rejected as an incompatible version.
    if (BuildFlags.IS_SCREEN_SHARING_SDK && (longFlags & 0xdL) != 13L) {
      Logging.error("Login", "partner does not support connections to screen sharing sdk");
      this.showError(
          HandshakeError.IncompatibleVersion_Update,
          R.string.tv_IDS_STATUS_INCOMPATIBLE,
          RejectionReason.VersionIncompatible,
          ConnectionEvent.ConnectionEventType.ERROR_NEGOTIATE_VERSION);
    } else {
      IntField connType = cmd.getIntField(CommandContext.SessionInfoField.ConnType);
      // Only RemoteControl or RemoteSupport sessions go on. A missing ConnType, or any other
      // value, falls to the unsupported-connection-type error.
      if (connType.type > 0
          && (connType.value == ConnectionTypes.SessionType.RemoteControl.getValue()
              || connType.value == ConnectionTypes.SessionType.RemoteSupport.getValue())) {

        EmptyStringParam buddyName = cmd.getStringField(CommandContext.SessionInfoField.BuddyName);
        if (buddyName.code > 0) {
          SessionManager.getInstance().getSessionProperties().displayName = buddyName.payload;
        }

        IntField prefConnectionMode =
            cmd.getIntField(CommandContext.SessionInfoField.PreferredConnectionMode);
        // Whatever the session type, the partner must prefer RemoteSupport; otherwise the partner
        // is told to update.
        if (prefConnectionMode.type > 0
            && prefConnectionMode.value == ConnectionTypes.SessionType.RemoteSupport.getValue()) {

          // Tests bit 16 (65536) of the license features read at the start of this method.
          if ((licenseFeatures.value & 65536) != 0) {
            DisplayOption canMeetings = cmd.getDisplayOption(CommandContext.SessionInfoField.CanMeetingCommands);
            // The meeting capability counts only when the option carries a positive scale;
            // otherwise the partner is treated as unable.
            boolean partnerCanMeetings = canMeetings.scale > 0 ? canMeetings.filtered : false;
            this.session.setPartnerCanMeetings(partnerCanMeetings);
            this.onConnectionModeAccepted();
          } else {
            Logging.error("Login", "required license is missing!");
            this.showError(
                HandshakeError.LicenseRequired,
                R.string.tv_IDS_STATUS_MOBILE_LICENSE_REQUIRED,
                RejectionReason.LicenseRequired,
                ConnectionEvent.ConnectionEventType.ERROR_LICENSE_MISSING);
          }

        } else {
          Logging.error("Login", "preferred connection mode is missing or not RS");
          this.showError(
              HandshakeError.IncompatibleVersion_Update,
              R.string.tv_errorMessage_PARTNER_NEW_MAJOR_VERSION,
              RejectionReason.VersionIncompatible,
              ConnectionEvent.ConnectionEventType.ERROR_UNSUPPORTED_CONNECTION_TYPE);
        }

      } else {
        Logging.error("Login", "invalid connection type: " + connType.value);
        this.showError(
            HandshakeError.None,
            R.string.tv_errorMessage_UNSUPPORTED_CONNECTION_TYPE,
            RejectionReason.ConnectionModeNotSupported,
            ConnectionEvent.ConnectionEventType.ERROR_UNSUPPORTED_CONNECTION_TYPE);
      }
    }
  }

  protected void onConnectionModeAccepted() {}

  protected void showError(
      HandshakeError pError,
      int pMessageRes,
      RejectionReason pAuthReason,
      ConnectionEvent.ConnectionEventType pEventType) {
    // The partner first gets the human-readable message, then the denial with its reason code.
    // Only after that is the local session manager told of the failure for this session id.
    this.showMessage(pError, pMessageRes);
    this.sendAuthDenied(pAuthReason);
    SessionManager connectionManager = SessionManager.getInstance();
    connectionManager.onConnectionEvent(session.sessionId, pEventType);
  }

  private void showMessage(HandshakeError error, int resId) {
    StreamCommand msg = new StreamCommand(CommandContext.TVCmdShowMessage);
    msg.put(CommandContext.MessageField.MessageNumber, error.getCode());
    msg.put(CommandContext.MessageField.MessageText, ContextHelper.getString(resId));
    session.sendCommand(msg);
  }

  private void sendAuthDenied(RejectionReason reason) {
    StreamCommand auth = new StreamCommand(CommandContext.TVCmdAuthenticate);
    auth.put(CommandContext.AuthenticationField.IncomingDenied, reason.getCode());
    session.sendCommand(auth);
  }

  /**
   * Sends the positive outcome in the same TVCmdAuthenticate command that sendAuthDenied uses,
   * only under the Authenticated field instead of IncomingDenied.
   */
  protected void sendAuthenticated(ConfirmationResult result) {
    StreamCommand auth = new StreamCommand(CommandContext.TVCmdAuthenticate);
    auth.put(CommandContext.AuthenticationField.Authenticated, result.getValue());
    session.sendCommand(auth);
  }

  protected void sendNegotiateVersion() {
    StreamCommand negotiateVersion = new StreamCommand(CommandContext.TVCmdNegotiateVersion);
    // The version string goes out as ASCII bytes in the Data field, the field the partner's
    // handleNegotiateVersion reads back.
    byte[] data = HelperFuncs.encodeAscii(this.getVersionString());
    negotiateVersion.put(CommandContext.DataField.Data, data);
    this.session.sendCommand(negotiateVersion);
  }
}
