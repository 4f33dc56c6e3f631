package com.ixnevan.sdk.screensharing.internal;

import android.content.DialogInterface;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

class OutgoingLoginHandler extends BaseLoginHandler {

    private SrpClientAuthenticator srpAuthenticator;
    private boolean showPasswordDialog = true;

    OutgoingLoginHandler(final SessionController session,
                         final SessionProperties connectionInfo) {
        super(session, connectionInfo);
    }

    @Override
    protected void handleNegotiateVersion(final AuthCommand cmd) {
        ByteData data = cmd.getBytes(CommandContext.DataField.Data);
        if(session.processPartnerVersion(data.bytes)) {
            //lets send our current version
            AuthCommand versionCommand = new AuthCommand(CommandContext.TVCmdNegotiateVersion);
            byte[] version = ShellUtils.encodeAscii(getVersionString());
            versionCommand.put(CommandContext.DataField.Data, version);
            session.sendCommand(versionCommand);
        }
    }

    @Override
    protected void handleInfoBeforeAuthentication(final AuthCommand cmd) {
        IntField connTypeField = cmd.getInt(CommandContext.SessionInfoField.ServerConnType);
        if(connTypeField.length > 0) {
            if(connTypeField.value == ConnectionInfo.ConnectionMode.RemoteSupport.getValue()) {
                //RemoteSupport connections are not supported here
                MessageDisplay.showToast(R.string.tv_errorMessage_FeatureNotAvailable);
                ConnectionManager.getInstance().notifyEvent(session.sessionId,
                        ConnectionEvent.ConnectionEventType.ERROR_UNSUPPORTED_CONNECTION_TYPE);
                return;
            }
        }

        EmptyStringParam name = cmd.getString(CommandContext.SessionInfoField.DisplayName);
        if (name.length > 0) {
            connectionInfo.displayName = name.value;
        }
        IntField id = cmd.getInt(CommandContext.SessionInfoField.BuddyAccountID);
        if (id.length > 0) {
            connectionInfo.buddyAccountId = id.value;
        }

        IntField osTypeField = cmd.getInt(CommandContext.SessionInfoField.OSType);
        if(osTypeField.length > 0) {
            connectionInfo.osType = ConnectionInfo.PlatformType.fromValue(osTypeField.value);
        }

        DisplayOption canMeetings = cmd.getOption(CommandContext.SessionInfoField.CanMeetingCommands);
        boolean supportsMeetings = (canMeetings.scale > 0 && canMeetings.filtered) ? true : false;
        session.setPartnerCanMeetings(supportsMeetings);

        ConnectionManager.getInstance().notifyEvent(session.sessionId, ConnectionEvent.ConnectionEventType.SUCCESS_INFO_BEFORE_AUTH);
        sendInfoBeforeAuthentication();
    }

    @Override
    protected AuthCommand buildAuthRequest(AuthCommand authCommand) {
        int sessionLimit = LicenseManager.getInstance().getSessionLimit();
        if(sessionLimit != 0) {
            authCommand.put(CommandContext.SessionInfoField.LicenseFeatures, sessionLimit);
        }

        return authCommand;
    }

    @Override
    protected void handleAuthenticate(final AuthCommand cmd) {

        ProgressDialogManager.getInstance().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                session.setAuthenticated(AuthResult.AuthCancelledOrError);
            }
        });

        IntField field;
        field = cmd.getInt(CommandContext.AuthenticationField.IncomingDenied);
        final IntField blockDurationField = cmd.getInt(CommandContext.AuthenticationField.BlockDuration);
        if (!handleDeniedAuth(field, blockDurationField)) {
            field = cmd.getInt(CommandContext.AuthenticationField.Authenticated);
            if (!handleAuthResult(field)) {
                if(!handleSrpAuth(cmd)) {
                    ByteData data = cmd.getBytes(CommandContext.AuthenticationField.Challenge);
                    IntField retries = cmd.getInt(CommandContext.AuthenticationField.Retries);
                    IntField retryReason = cmd.getInt(CommandContext.AuthenticationField.RetryReason);
                    if (!handleChallenge(data, retries, retryReason)) {
                        Logging.error("LoginOutgoing", "TVCmdAuthenticate: unhandled TVCmdAuthenticate " + cmd.toString());
                    }
                }
            }
        }
    }

    protected boolean handleDeniedAuth(IntField denied, IntField blockDuration) {
        if (denied.length <= 0) {
            return false;
        }

        DenyReason reason = DenyReason.fromCode(denied.value);
        Logging.error("LoginOutgoing", "received_Authenticate(): denied=" + reason + " (" + denied.value + ")");
        switch (reason) {
            case NoIncomingOrBlocked: {
                if(blockDuration.length > 0) {
                    String message = ShellUtils.formatString2(R.string.tv_IDS_STATUS_AUTHENTICATION_BLOCKED, blockDuration.value);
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
        session.setAuthenticated(AuthResult.AuthDenied);
        return true;
    }

    protected boolean handleAuthResult(IntField authenticatedField) {
        if (authenticatedField.length <= 0) {
            return false;
        }

        AuthResult result = authenticatedField.value != 0 ? AuthResult.AuthOk : AuthResult.AuthDenied;
        if(result == AuthResult.AuthOk) {
            if (connectionInfo.mode == ConnectionInfo.ConnectionMode.Incoming_Presentation) {
                AuthCommand cmd = new AuthCommand(CommandContext.TVCmdAuthenticate);
                session.sendCommand(cmd);
            }
        }
        session.setAuthenticated(result);
        return true;
    }

    private boolean handleSrpAuth(AuthCommand cmd) {
        boolean startSrp = cmd.getOption(CommandContext.AuthenticationField.StartSRPAuth).filtered;
        IntField retriesField = cmd.getInt(CommandContext.AuthenticationField.Retries);
        if (startSrp) {
            String identifier = cmd.getString(CommandContext.AuthenticationField.StartSRPAuth_Identifier).value;
            if(!ShellUtils.isEmpty(connectionInfo.identity.identifier)) {
                startSrpAuth(connectionInfo.identity.identifier, identifier);
            }else {
                showAuthDialogForId(identifier);
            }
            return true;
        }

        if (srpAuthenticator != null) {
            if(retriesField.length > 0) {
                srpAuthenticator.release();
                srpAuthenticator = null;
            }else {
                StepResult result = srpAuthenticator.nextStep(cmd);
                if(result.getState() == StepResult.StepState.InProgress) {
                    session.sendCommand(result.getCommand());
                }else if(result.getState() == StepResult.StepState.Done) {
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

    private boolean handleChallenge(ByteData data, IntField retries, IntField retryReason) {
        if (data.length > 0) {
            if (retries.length > 0) {
                if(retryReason.value != 0 && !ShellUtils.isEmpty(connectionInfo.identity.identifier)) {
                    if(retryReason.value == 1) {
                        Logging.error("LoginOutgoing", "received authenticate: PresentationPasswordUsed");
                        MessageDisplay.showToast(R.string.tv_IDS_AUTH_RETRY_PRES_PWD);
                        session.setAuthenticated(AuthResult.AuthCancelledOrError);
                    }else if(retryReason.value == 2) {
                        Logging.error("LoginOutgoing", "received authenticate: DynOrFixedPasswordUsed");
                        MessageDisplay.showToast(R.string.tv_IDS_AUTH_RETRY_DYN_OR_FIXED_PWD);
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
                    showPasswordDialog = true;

                    showAuthDialog(data);
                }
            }else {
                if(!ShellUtils.isEmpty(connectionInfo.identity.identifier)) {
                    sendAuthResponse(connectionInfo.identity.identifier, data);
                    showPasswordDialog = false;
                }else {
                    showAuthDialog(data);
                }
            }
            return true;
        }

        return false;
    }

    private void startSrpAuth(String identifier, String pw) {
        connectionInfo.identity.identifier = identifier;
        this.srpAuthenticator = new SrpClientAuthenticator(identifier, pw);

        StepResult result = srpAuthenticator.nextStep(null);
        if(result.getState() == StepResult.StepState.InProgress) {
            session.sendCommand(result.getCommand());
        }else {
            session.setAuthenticated(AuthResult.AuthCancelledOrError);
        }
    }


    private boolean showAuthDialog(final ByteData challengeData) {
        final DialogListener listener = DialogHolder.getListener();

        listener.show(new PasswordDialogCallback() {}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                session.setAuthenticated(AuthResult.AuthCancelledOrError);
                listener.dismiss();
            }
        });
        return true;
    }

    private boolean showAuthDialogForId(String id) {
        final DialogListener listener = DialogHolder.getListener();

        listener.show(new PasswordDialogCallback() {}, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                session.setAuthenticated(AuthResult.AuthCancelledOrError);
                listener.dismiss();
            }
        });
        return true;
    }


    private void sendAuthResponse(final String password, final ByteData challengeData) {
        connectionInfo.identity.identifier = password;

        ByteWriter writer = new ByteWriter();
        writer.writeBytes(challengeData.bytes);
        writer.writeString(password);
        byte[] authData = writer.toByteArray();

        AuthCommand cmd = new AuthCommand(CommandContext.TVCmdAuthenticate);
        cmd.put(CommandContext.AuthenticationField.Response, authData);
        session.sendCommand(cmd);
    }
}
