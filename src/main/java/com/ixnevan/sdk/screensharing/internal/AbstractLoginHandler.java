package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

abstract class AbstractLoginHandler extends BaseLoginHandler {

  AbstractLoginHandler(SessionController session, BuddyItem buddy) {
    super(session, buddy);
  }

  @Override
  protected void handleNegotiateVersion(StreamCommand cmd) {
    BytesField field = cmd.getBytes(TvCommand.DataField.Data);
    // Any failed negotiation, or a partner lacking info-before-authentication, ends authentication
    // as cancelled or error.
    if (session.negotiateVersion(field.value)) {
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
    // A limit of 0 means the field is omitted from the request.
    if (limit != 0) {
      request.put(TvCommand.SessionInfoField.LicenseFeatures, limit);
    }

    request.put(TvCommand.SessionInfoField.ServerConnType, this.buddy.protocol.getValue());
    return request;
  }

  @Override
  protected void handleInfoBeforeAuthentication(StreamCommand cmd) {
    IntField licenseFeatures = cmd.getInt(TvCommand.SessionInfoField.LicenseFeatures);
    // Every field is optional; type above 0 means the partner sent it, otherwise the buddy keeps
    // its value.
    if (licenseFeatures.type > 0) {
      LicenseSettings.getInstance().setParticipantLimit(licenseFeatures.value);
    }

    EmptyStringParam displayName = cmd.getString(TvCommand.SessionInfoField.DisplayName);
    if (displayName.type > 0) {
      buddy.login = displayName.value;
    }

    EmptyStringParam presentationName = cmd.getString(TvCommand.SessionInfoField.PresentationName);
    if (presentationName.isPresent()) {
      buddy.alias = presentationName.value;
    }

    IntField buddyId = cmd.getInt(TvCommand.SessionInfoField.BuddyAccountID);
    if (buddyId.type > 0) {
      buddy.groupId = buddyId.value;
    }

    IntField osType = cmd.getInt(TvCommand.SessionInfoField.OSType);
    if (osType.type > 0) {
      buddy.accountType = PlatformType.fromValue(osType.value);
    }

    LongField featureFlags = cmd.getLong(TvCommand.SessionInfoField.RSFeatureFlags);
    long longFlags = 0;
    if (featureFlags.type > 0) {
      longFlags = featureFlags.value;
    }

    // All three bits of mask 0xd (values 1, 4 and 8) must be set; a missing flags field counts as
    // 0 and fails.
    if (BuildFlags.screenSharingSdk && (longFlags & 0xdL) != 13L) {
      Logging.error("Login", "partner does not support connections to screen sharing sdk");
      this.showError(
          HandshakeError.IncompatibleVersion_Update,
          R.string.tv_IDS_STATUS_INCOMPATIBLE,
          AuthReason.VersionIncompatible,
          SessionEvents.ConnectionEventType.ERROR_NEGOTIATE_VERSION);
    } else {
      IntField connType = cmd.getInt(TvCommand.SessionInfoField.ConnType);
      if (connType.type > 0
          && (connType.value == SessionType.RemoteControl.getValue()
              || connType.value == SessionType.RemoteSupport.getValue())) {

        EmptyStringParam buddyName = cmd.getString(TvCommand.SessionInfoField.BuddyName);
        if (buddyName.type > 0) {
          ConnectionManager.getInstance().getSessionBuddy().displayName = buddyName.value;
        }

        IntField prefConnectionMode =
            cmd.getInt(TvCommand.SessionInfoField.PreferredConnectionMode);
        if (prefConnectionMode.type > 0
            && prefConnectionMode.value == SessionType.RemoteSupport.getValue()) {

          // Bit 65536 (1 << 16) is read even when the license field was absent, in which case it
          // reads the EMPTY value 0.
          if ((licenseFeatures.value & 65536) != 0) {
            DisplayOption canMeetings = cmd.getDisplayOption(TvCommand.SessionInfoField.CanMeetingCommands);
            // An absent option (scale 0) is treated as false.
            boolean partnerCanMeetings = canMeetings.scale > 0 ? canMeetings.filtered : false;
            this.session.setPartnerCanMeetings(partnerCanMeetings);
            this.onConnectionModeAccepted();
          } else {
            Logging.error("Login", "required license is missing!");
            this.showError(
                HandshakeError.LicenseRequired,
                R.string.tv_IDS_STATUS_MOBILE_LICENSE_REQUIRED,
                AuthReason.LicenseRequired,
                SessionEvents.ConnectionEventType.ERROR_LICENSE_MISSING);
          }

        } else {
          Logging.error("Login", "preferred connection mode is missing or not RS");
          this.showError(
              HandshakeError.IncompatibleVersion_Update,
              R.string.tv_errorMessage_PARTNER_NEW_MAJOR_VERSION,
              AuthReason.VersionIncompatible,
              SessionEvents.ConnectionEventType.ERROR_UNSUPPORTED_CONNECTION_TYPE);
        }

      } else {
        Logging.error("Login", "invalid connection type: " + connType.value);
        this.showError(
            HandshakeError.None,
            R.string.tv_errorMessage_UNSUPPORTED_CONNECTION_TYPE,
            AuthReason.ConnectionModeNotSupported,
            SessionEvents.ConnectionEventType.ERROR_UNSUPPORTED_CONNECTION_TYPE);
      }
    }
  }

  protected void onConnectionModeAccepted() {}

  protected void showError(
      HandshakeError pError,
      int pMessageRes,
      AuthReason pAuthReason,
      SessionEvents.ConnectionEventType pEventType) {
    // Order matters: the message goes out first, then the denial, then the local event.
    this.showMessage(pError, pMessageRes);
    this.sendAuthDenied(pAuthReason);
    ConnectionManager connectionManager = ConnectionManager.getInstance();
    connectionManager.dispatchEvent(connectionManager.getCurrentSession(), pEventType);
  }

  private void showMessage(HandshakeError error, int resId) {
    StreamCommand msg = new StreamCommand(TvCommand.TVCmdShowMessage);
    msg.put(TvCommand.MessageField.MessageNumber, error.getCode());
    msg.put(TvCommand.MessageField.MessageText, ContextHelper.getString(resId));
    session.sendCommand(msg);
  }

  private void sendAuthDenied(AuthReason reason) {
    StreamCommand auth = new StreamCommand(TvCommand.TVCmdAuthenticate);
    auth.put(TvCommand.AuthenticationField.IncomingDenied, reason.getCode());
    session.sendCommand(auth);
  }

  protected void sendAuthenticated(ConfirmationResult result) {
    StreamCommand auth = new StreamCommand(TvCommand.TVCmdAuthenticate);
    auth.put(TvCommand.AuthenticationField.Authenticated, result.getValue());
    session.sendCommand(auth);
  }

  protected void sendNegotiateVersion() {
    StreamCommand negotiateVersion = new StreamCommand(TvCommand.TVCmdNegotiateVersion);
    byte[] data = HelperFuncs.encodeAscii(this.getVersionString());
    negotiateVersion.put(TvCommand.DataField.Data, data);
    this.session.sendCommand(negotiateVersion);
  }
}
