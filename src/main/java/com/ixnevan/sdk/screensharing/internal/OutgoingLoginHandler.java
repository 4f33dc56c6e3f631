/*
 * Runs the client side of a login handshake on an outgoing connection, through the hooks of
 * BaseLoginHandler. Version negotiation answers with our version string. The pre-authentication
 * info command records the partner's name, account id, platform and meetings support, then sends
 * our own info. Each authenticate command goes through a fixed chain of handlers: denial, final
 * result, SRP steps, then password challenge. Outcomes reach the session through setAuthenticated
 * or connection events. The SRP authenticator and the retry-notice flag persist between commands,
 * so they carry state across successive authenticate messages.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.DialogInterface;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

class OutgoingLoginHandler extends BaseLoginHandler {

    /**
     * Non-null only while an exchange started by startSrpAuth is running. It is released and
     * cleared when that exchange finishes or fails, or when a command with a Retries field
     * arrives.
     */
    private SrpClientAuthenticator srpAuthenticator;
    /**
     * Decides whether a retry challenge first shows the retry notice. It is cleared after an
     * automatic password response, so the next retry skips the notice. It is then set back to
     * true.
     */
    private boolean showPasswordDialog = true;

    OutgoingLoginHandler(final SessionController session,
                         final BuddyItem connectionInfo) {
        super(session, connectionInfo);
    }

    @Override
    protected void handleNegotiateVersion(final StreamCommand cmd) {
        BytesField data = cmd.getBytesField(CommandContext.DataField.Data);
        // Our version is sent back only when the session accepts the partner's payload; otherwise
        // nothing is replied.
        if(session.negotiateVersion(data.payload)) {
            //lets send our current version
            StreamCommand versionCommand = new StreamCommand(CommandContext.TVCmdNegotiateVersion);
            byte[] version = HelperFuncs.encodeAscii(getVersionString());
            versionCommand.put(CommandContext.DataField.Data, version);
            session.sendCommand(versionCommand);
        }
    }

    @Override
    protected void handleInfoBeforeAuthentication(final StreamCommand cmd) {
        IntField connTypeField = cmd.getIntField(CommandContext.SessionInfoField.ServerConnType);
        // Each field below is applied only when its type or code is positive, so a missing field
        // leaves the current connectionInfo value untouched.
        if(connTypeField.type > 0) {
            if(connTypeField.value == ConnectionTypes.SessionType.RemoteSupport.getValue()) {
                //RemoteSupport connections are not supported here
                TvNotificationManager.showToast(R.string.tv_errorMessage_FeatureNotAvailable);
                SessionManager.getInstance().onConnectionEvent(session.sessionId,
                        ConnectionEvent.ConnectionEventType.ERROR_UNSUPPORTED_CONNECTION_TYPE);
                // Returning here skips recording the partner info and never sends our own info, so
                // the handshake stops at this stage.
                return;
            }
        }

        EmptyStringParam name = cmd.getStringField(CommandContext.SessionInfoField.DisplayName);
        if (name.code > 0) {
            connectionInfo.displayName = name.payload;
        }
        IntField id = cmd.getIntField(CommandContext.SessionInfoField.BuddyAccountID);
        if (id.type > 0) {
            connectionInfo.groupId = id.value;
        }

        IntField osTypeField = cmd.getIntField(CommandContext.SessionInfoField.OSType);
        if(osTypeField.type > 0) {
            connectionInfo.accountType = ConnectionTypes.PlatformType.fromValue(osTypeField.value);
        }

        DisplayOption canMeetings = cmd.getDisplayOption(CommandContext.SessionInfoField.CanMeetingCommands);
        // Both conditions must hold: a scale of 1 with filtered false gives false.
        boolean supportsMeetings = (canMeetings.scale > 0 && canMeetings.filtered) ? true : false;
        session.setPartnerCanMeetings(supportsMeetings);

        // The success event is fired before our own info goes out.
        SessionManager.getInstance().onConnectionEvent(session.sessionId, ConnectionEvent.ConnectionEventType.SUCCESS_INFO_BEFORE_AUTH);
        sendInfoBeforeAuthentication();
    }

    @Override
    protected StreamCommand buildAuthRequest(StreamCommand authCommand) {
        int sessionLimit = LicenseSettings.getInstance().getSessionLimit();
        // A limit of zero adds no field and the request goes out unchanged; any other value,
        // negative included, is attached.
        if(sessionLimit != 0) {
            authCommand.put(CommandContext.SessionInfoField.LicenseFeatures, sessionLimit);
        }

        // The same instance is returned, modified in place.
        return authCommand;
    }

    @Override
    protected void handleAuthenticate(final StreamCommand cmd) {

        // Registered before any field is parsed, so cancelling the progress dialog at any later
        // point of this exchange marks the session as cancelled.
        ProgressDialogController.getInstance().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                session.setAuthenticated(AuthResult.AuthCancelledOrError);
            }
        });

        IntField field;
        field = cmd.getIntField(CommandContext.AuthenticationField.IncomingDenied);
        final IntField blockDurationField = cmd.getIntField(CommandContext.AuthenticationField.BlockDuration);
        // Handlers run in order and each returns true once it has consumed the command. A command
        // none of them takes is only logged. Because of this order, a denial wins over an
        // Authenticated field in the same command.
        if (!handleDeniedAuth(field, blockDurationField)) {
            field = cmd.getIntField(CommandContext.AuthenticationField.Authenticated);
            if (!handleAuthResult(field)) {
                if(!handleSrpAuth(cmd)) {
                    BytesField data = cmd.getBytesField(CommandContext.AuthenticationField.Challenge);
                    IntField retries = cmd.getIntField(CommandContext.AuthenticationField.Retries);
                    IntField retryReason = cmd.getIntField(CommandContext.AuthenticationField.RetryReason);
                    if (!handleChallenge(data, retries, retryReason)) {
                        Logging.error("LoginOutgoing", "TVCmdAuthenticate: unhandled TVCmdAuthenticate " + cmd.toString());
                    }
                }
            }
        }
    }

    /**
     * Consumes the command only when the denied field is present. It shows a blocking dialog
     * matching the rejection reason and then reports AuthDenied for every reason. Unknown reasons
     * are only logged before that report.
     */
    protected boolean handleDeniedAuth(IntField denied, IntField blockDuration) {
        if (denied.type <= 0) {
            return false;
        }

        RejectionReason reason = RejectionReason.fromCode(denied.value);
        Logging.error("LoginOutgoing", "received_Authenticate(): denied=" + reason + " (" + denied.value + ")");
        switch (reason) {
            case NoIncomingOrBlocked: {
                // With a block duration present, its value is formatted into the blocked message;
                // otherwise the generic no-incoming text is shown.
                if(blockDuration.type > 0) {
                    String message = HelperFuncs.formatString(R.string.tv_IDS_STATUS_AUTHENTICATION_BLOCKED, blockDuration.value);
                    BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer, message, R.string.tv_ok);
                    dialog.showAndWait();
                    break;
                }
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_STATUS_AUTHENTICATION_NOINCOMING, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            case TVnotVisible: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_STATUS_AUTHENTICATIONREJECTED, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            case NoLanConnection: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_STATUS_AUTHENTICATION_NOLANCONNECTION, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            case BlackListed: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_STATUS_AUTHENTICATION_BLACKLISTED, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            // Both access rejections share one message.
            case SmartAccessRejected: // fallthrough
            case SmartAccessPresentationRejected: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_QUICK_ACCESS_REJECTED, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            case VersionIncompatible: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_STATUS_INCOMPATIBLE, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            case HostedMeeting: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_INCOMING_BLOCKED_DUE_MEETING, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            case ConnectionModeNotSupported: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_INCOMING_BLOCKED_DUE_REMOTECONTROL, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            case MultipleConnectionsNotSupported: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_INCOMING_BLOCKED_DUE_MULTIPLE_CONNECTIONS, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            case LicenseRequired: {
                BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer,
                        R.string.tv_IDS_STATUS_MOBILE_LICENSE_REQUIRED, R.string.tv_ok);
                dialog.showAndWait();
                break;
            }
            default: {
                Logging.error("LoginOutgoing", "received unknown response in authentification");
            }
        }
        // Reached for every reason once the switch completes.
        session.setAuthenticated(AuthResult.AuthDenied);
        return true;
    }

    /**
     * Any nonzero value counts as success and zero as denial. For the Incoming_Presentation
     * protocol, a success is first acknowledged with an empty authenticate command, then the
     * result is set.
     */
    protected boolean handleAuthResult(IntField authenticatedField) {
        if (authenticatedField.type <= 0) {
            return false;
        }

        AuthResult result = authenticatedField.value != 0 ? AuthResult.AuthOk : AuthResult.AuthDenied;
        if(result == AuthResult.AuthOk) {
            if (connectionInfo.protocol == ConnectionTypes.SessionType.Incoming_Presentation) {
                StreamCommand cmd = new StreamCommand(CommandContext.TVCmdAuthenticate);
                session.sendCommand(cmd);
            }
        }
        session.setAuthenticated(result);
        return true;
    }

    /**
     * Has two roles: start an exchange when the StartSRPAuth flag is set, or feed a later command
     * to the running authenticator. It returns false when neither applies. It also returns false
     * when a Retries field arrives mid-exchange, after dropping the authenticator, so
     * handleChallenge can process the same command.
     */
    private boolean handleSrpAuth(StreamCommand cmd) {
        boolean startSrp = cmd.getDisplayOption(CommandContext.AuthenticationField.StartSRPAuth).filtered;
        IntField retriesField = cmd.getIntField(CommandContext.AuthenticationField.Retries);
        if (startSrp) {
            String identifier = cmd.getStringField(CommandContext.AuthenticationField.StartSRPAuth_Identifier).payload;
            // With a stored secondary value the exchange starts at once; otherwise the user is
            // asked through a dialog for this identifier.
            if(!HelperFuncs.isEmpty(connectionInfo.context.secondaryValue)) {
                startSrpAuth(connectionInfo.context.secondaryValue, identifier);
            }else {
                showAuthDialogForId(identifier);
            }
            return true;
        }

        if (srpAuthenticator != null) {
            if(retriesField.type > 0) {
                srpAuthenticator.release();
                srpAuthenticator = null;
            }else {
                // InProgress sends the next message and Done only releases the authenticator. Any
                // other state reports an error and then releases it.
                PendingCommand result = srpAuthenticator.nextStep(cmd);
                if(result.getState() == PendingCommand.CommandStatus.InProgress) {
                    session.sendCommand(result.getCommand());
                }else if(result.getState() == PendingCommand.CommandStatus.Done) {
                    srpAuthenticator.release();
                    srpAuthenticator = null;
                }else {
                    session.setAuthenticated(AuthResult.AuthCancelledOrError);
                    srpAuthenticator.release();
                    srpAuthenticator = null;
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Consumes only commands carrying challenge data. For a first challenge (no Retries), a stored
     * value is answered automatically; without one, a dialog asks the user. For a retry, reason 1
     * or 2 combined with a stored value ends the attempt with a toast. Otherwise the notice and
     * dialog path runs.
     */
    private boolean handleChallenge(BytesField data, IntField retries, IntField retryReason) {
        if (data.code > 0) {
            if (retries.type > 0) {
                if(retryReason.value != 0 && !HelperFuncs.isEmpty(connectionInfo.context.secondaryValue)) {
                    if(retryReason.value == 1) {
                        Logging.error("LoginOutgoing", "received authenticate: PresentationPasswordUsed");
                        TvNotificationManager.showToast(R.string.tv_IDS_AUTH_RETRY_PRES_PWD);
                        session.setAuthenticated(AuthResult.AuthCancelledOrError);
                    }else if(retryReason.value == 2) {
                        Logging.error("LoginOutgoing", "received authenticate: DynOrFixedPasswordUsed");
                        TvNotificationManager.showToast(R.string.tv_IDS_AUTH_RETRY_DYN_OR_FIXED_PWD);
                        session.setAuthenticated(AuthResult.AuthCancelledOrError);
                    }
                }
                else {
                    if (showPasswordDialog) {
                        Logging.info("LoginOutgoing", "received authenticate: show password dialog");
                        BlockingDialog dialog = new BlockingDialog(R.string.tv_teamviewer, R.string.tv_IDS_AUTH_RETRY, R.string.tv_ok);
                        dialog.showAndWait();
                    } else {
                        Logging.info("LoginOutgoing", "received authenticate: skipping show password dialog");
                    }
                    // Reset so that any later retry shows the notice again.
                    showPasswordDialog = true;

                    showAuthDialog(data);
                }
            }else {
                if(!HelperFuncs.isEmpty(connectionInfo.context.secondaryValue)) {
                    sendAuthResponse(connectionInfo.context.secondaryValue, data);
                    // Cleared after sending: if this automatic answer is retried with reason 0,
                    // the stored value is now non-empty, so the else branch runs and skips the
                    // notice before the dialog.
                    showPasswordDialog = false;
                }else {
                    showAuthDialog(data);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Stores the first argument in connectionInfo.context.secondaryValue and builds the
     * authenticator. It then runs the first step with no input. Any state other than InProgress on
     * that first step fails the session, and the authenticator stays assigned.
     */
    private void startSrpAuth(String identifier, String pw) {
        connectionInfo.context.secondaryValue = identifier;
        this.srpAuthenticator = new SrpClientAuthenticator(identifier, pw);

        PendingCommand result = srpAuthenticator.nextStep(null);
        if(result.getState() == PendingCommand.CommandStatus.InProgress) {
            session.sendCommand(result.getCommand());
        }else {
            session.setAuthenticated(AuthResult.AuthCancelledOrError);
        }
    }


    /**
     * Shows the shared listener's dialog and always returns true. Cancelling reports a cancelled
     * login and closes the dialog.
     */
    private boolean showAuthDialog(final BytesField challengeData) {
        final DialogListener listener = DialogHolder.getListener();

        listener.showDialog(new Marker() {}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                session.setAuthenticated(AuthResult.AuthCancelledOrError);
                listener.closeDialog();
            }
        });
        return true;
    }

    /**
     * Same dialog and cancel handling as showAuthDialog, used when an SRP start arrives with no
     * stored value.
     */
    private boolean showAuthDialogForId(String id) {
        final DialogListener listener = DialogHolder.getListener();

        listener.showDialog(new Marker() {}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                session.setAuthenticated(AuthResult.AuthCancelledOrError);
                listener.closeDialog();
            }
        });
        return true;
    }


    private void sendAuthResponse(final String password, final BytesField challengeData) {
        // Saved so that a later retry can tell that a stored value was used.
        connectionInfo.context.secondaryValue = password;

        ByteWriter writer = new ByteWriter();
        writer.writeBytes(challengeData.payload);
        writer.writeString(password);
        // The response bytes are the challenge payload followed by the password, in the encoding
        // ByteWriter uses for strings.
        byte[] authData = writer.toByteArray();

        StreamCommand cmd = new StreamCommand(CommandContext.TVCmdAuthenticate);
        cmd.put(CommandContext.AuthenticationField.Response, authData);
        session.sendCommand(cmd);
    }
}
