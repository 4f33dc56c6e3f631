/*
 * Drives one session from its start through authentication to its end. The constructor reports the
 * start, sends a statistics command, takes a wifi lock, installs a login handler as the command
 * consumer and starts the command listener. negotiateVersion checks the remote version text, and
 * setAuthenticated then builds the session consumer or closes the controller. Incoming commands
 * reach handleIncomingCommand through sessionMessageListener, filtered by sessionId, and update
 * connection statistics or show and hide a reconnect dialog. close releases the lock, reports
 * console logging, stops the listener and clears the consumer, once only. Progress is reported to
 * SessionManager as connection events along the way.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.network.InterProcessGUIConnector;
import com.ixnevan.teamviewerlib.network.Network;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionController
{
    /**
     * Taken from sessionInfo.index; tags every outgoing command and filters incoming ones.
     */
    public final int sessionId;
    // -----------------------------------------------------------------------
    // minimum protocol version required from the remote side
    // -----------------------------------------------------------------------

    public static final int protocolVersion = BuildFlags.forceFeatures ? 9 : 6;

    // -----------------------------------------------------------------------
    // fields to hold the current session information
    // -----------------------------------------------------------------------

    private final StatisticManager sessionParameters;

    /**
     * Stays 0 until negotiateVersion parses the remote text, so isNewProtocol is false before
     * negotiation.
     */
    private int remoteMajorVersion = 0;
    private int remoteMinorVersion = 0;

    /**
     * Set by the first close call; later calls only log a warning.
     */
    private boolean closed = false;

    /**
     * Set through setPartnerCanMeetings and read by createSession and sendChangeMode, so it only
     * affects them if set before authentication succeeds.
     */
    private boolean partnerCanMeetings = false;

    /**
     * True once logSessionToConsole has sent its command; cleared on failed authentication and
     * consumed by broadcastCommentSessionEvent during close.
     */
    private boolean loggedToConsole = false;

    /**
     * Stays null when no WifiManager is available; released and cleared by close.
     */
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Filled from ConnectionInfo commands in handleIncomingCommand.
     */
    private final ConnectionStats connectionStats;

    private final BuddyItem sessionInfo;

    /**
     * Holds the current command consumers; started at the end of the constructor and stopped by
     * close.
     */
    private final BCommandListener sessionStore;

    /**
     * Makes repeated show commands open one dialog until a hide command resets it.
     */
    private AtomicBoolean reconnectMessageShown = new AtomicBoolean(false);

    /**
     * The dialog opened by showReconnectMessage, kept so hideReconnectMessage can dismiss it.
     */
    private Dialog reconnectDialog = null;

    /**
     * Example: a remote major version of 6 gives true whatever the minor; major 4 gives false.
     */
    public final boolean isNewProtocol()
    {
        return remoteMajorVersion > 5 || (remoteMajorVersion == 5 && remoteMinorVersion >= 0);
    }

    // ---------------------------------------------------------------------------
    // Initialization
    // ---------------------------------------------------------------------------

    public SessionController(final BuddyItem sessionInfo)
    {
        // The start event is reported before any other setup.
        SessionManager.getInstance().onConnectionEvent(sessionInfo.index, ConnectionEvent.ConnectionEventType.ACTION_START_SESSIONCONTROLLER);

        this.connectionStats = new ConnectionStats();

        // Created here but started only at the end, after setSession has installed the login
        // handler as consumer.
        this.sessionStore = new BCommandListener(sessionInfo.index);
        // A static setter, so a later registration replaces this listener; close sets it to null.
        InterProcessGUIConnector.setResponseListener(sessionMessageListener);

        this.sessionInfo = sessionInfo;
        this.sessionId = sessionInfo.index;

        this.sessionParameters = new StatisticManager(this.sessionId);
        // The session type and blocked flag go into this session's statistics.
        this.sessionParameters.setStatistic(StatisticManager.StatisticField.SessionType, sessionInfo.protocol.getValue());
        this.sessionParameters.setStatistic(StatisticManager.StatisticField.AmazonDemo, sessionInfo.isBlocked());

        // send the statistics setting for this session

        final boolean hasConnection = BuildFlags.forceFeatures || sessionInfo.hasConnection;

        // SendInfo is true when forceFeatures is on or sessionInfo has a connection.
        TeamViewerSessionCommand statEv = new TeamViewerSessionCommand(Command.Statistics, this.sessionId);
        statEv.put(Command.StatisticsKey.SendInfo, hasConnection);

        Network.send(statEv);

        // May return null, in which case no wifi lock is taken.
        final WifiManager wm = (WifiManager) ContextHelper.getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            // WIFI_MODE_FULL_HIGH_PERF exists only from API level 12, so older platforms fall back
            // to WIFI_MODE_FULL.
            if (Build.VERSION.SDK_INT >= 12) {
                this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TeamViewer_WifiLock");
            } else {
                this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "TeamViewer_WifiLock");
            }

            // Held for the controller's lifetime and released in close.
            wifiLock.acquire();
        }

        // Installs the login handler through setSession, which stops any consumer already in
        // place.
        setSession(BaseLoginHandler.create(this));

        this.sessionStore.start();
    }

    // ---------------------------------------------------------------------------
    // close the session, stop message processing loop and destroy the handler if
    // one exists
    // ---------------------------------------------------------------------------

    public final void close()
    {
        Logging.info("SessionController", "close");

        // Reading the flag before setting it lets only the first call do the teardown.
        boolean wasClosed = closed;
        closed = true;

        if (wasClosed) {
            Logging.warning("SessionController", "close called more than once");
            return;
        }

        // release the wifi lock again if it has been acquired previously
        if (wifiLock != null && wifiLock.isHeld()) {
            // Cleared after release so the lock is not released again.
            wifiLock.release();
            wifiLock = null;
        }

        // Runs before the listener stops, while loggedToConsole still holds the result of
        // logSessionToConsole.
        broadcastCommentSessionEvent();

        if (getSessionInfo() instanceof MeetingProperties) {
            // Meeting sessions send a remove-participant command with the no-error code while the
            // listener can still carry it.
            MeetingCommandMessage msg = new MeetingCommandMessage(MeetingCommandType.MeetingRemoveParticipant);
            msg.put(MeetingCommandType.MeetingParam.Error, MeetingErrors.ErrorCode.MeetingError_None.getCode());

            sendCommand(msg);
        }

        // After this, sendCommand goes to a stopped listener.
        sessionStore.stop();

        // Stops incoming session commands from reaching this controller.
        InterProcessGUIConnector.setResponseListener(null);

        // The cast picks the ScreenSharingCallback overload; passing null stops the current
        // consumer and leaves none.
        setSession((ScreenSharingCallback) null);
        Network.send(this.sessionId);
    }

    // ---------------------------------------------------------------------------
    // send a ChangeMode command
    // ---------------------------------------------------------------------------

    private final void sendChangeMode()
    {
        // Each key takes its value from sessionInfo, license settings or the device name;
        // AllowToInteract is always 1, and CanMeetingCommands follows partnerCanMeetings.
        TeamViewerSessionCommand ev = new TeamViewerSessionCommand(Command.ChangeMode, this.sessionId);

        ev.put(Command.ConnectParamKey.ConnectionMode, sessionInfo.protocol.getValue());
        ev.put(Command.ConnectParamKey.RemoteLicense, LicenseSettings.getInstance().getSessionLimit());
        ev.put(Command.ConnectParamKey.UsedLicense, sessionInfo.onlineState);
        ev.put(Command.ConnectParamKey.IsDirectLANConnection, sessionInfo.isSelected());
        ev.put(Command.ConnectParamKey.TimeOutSecs, sessionInfo.rightsOutgoing);
        ev.put(Command.ConnectParamKey.AllowToInteract, 1);
        ev.put(Command.ConnectParamKey.LocalGUID, sessionInfo.getUuid());
        ev.put(Command.ConnectParamKey.CanMeetingCommands, hasMeetingSupport());
        ev.put(Command.ConnectParamKey.RemoteOSType, sessionInfo.accountType.getValue());
        ev.put(Command.ConnectParamKey.OwnParticipantName, HelperFuncs.getDeviceName());

        Network.send(ev);
    }

    // ---------------------------------------------------------------------------
    // negotiateVersion: check if the other side has a protocol version that
    // we support.
    // Returns true if the negotiation succeeded, false otherwise
    // ---------------------------------------------------------------------------

    public final boolean negotiateVersion(byte[] bytMessage)
    {
        // Exactly 12 bytes are required; each failure below reports ERROR_NEGOTIATE_VERSION, shows
        // a toast and returns false.
        if (bytMessage.length != 12) {
            Logging.error("SessionController", "negotiateVersion: invalid len=" + bytMessage.length + " data=" + new String(bytMessage));
            SessionManager.getInstance().onConnectionEvent(this.sessionId, ConnectionEvent.ConnectionEventType.ERROR_NEGOTIATE_VERSION);
            TvNotificationManager.showToast(R.string.tv_protocolNegotiationFailed);
            return false;
        }

        String remoteversion = HelperFuncs.decodeAscii(bytMessage);

        Logging.info("SessionController", "Received protocol version " + remoteversion);
        // The decoded text must have at least 10 characters and begin with "TV ".
        if (remoteversion.length() < 10 || !remoteversion.startsWith("TV ")) {
            Logging.error("SessionController", "negotiateVersion: Invalid remoteversion=" + remoteversion);
            SessionManager.getInstance().onConnectionEvent(this.sessionId, ConnectionEvent.ConnectionEventType.ERROR_NEGOTIATE_VERSION);
            TvNotificationManager.showToast(R.string.tv_protocolNegotiationFailed);
            return false;
        }

        // Fixed positions: characters 3 to 5 give the major and 7 to 9 the minor, and character 6
        // is skipped. Example: "TV 010.002" yields "010" and "002".
        String major = remoteversion.substring(3, 6);
        String minor = remoteversion.substring(7, 10);

        remoteMajorVersion = HelperFuncs.parseInt(major);
        remoteMinorVersion = HelperFuncs.parseInt(minor);

        // Only the major version is compared. Example: a remote major of 7 passes the usual
        // minimum of 6 but fails when forceFeatures raises it to 9.
        if (remoteMajorVersion < protocolVersion) {
            Logging.error("SessionController", "negotiateVersion: Remote version " + remoteMajorVersion + " too small!");
            SessionManager.getInstance().onConnectionEvent(this.sessionId, ConnectionEvent.ConnectionEventType.ERROR_NEGOTIATE_VERSION);
            // The toast shows the required version.
            TvNotificationManager.showToast(
                HelperFuncs.formatString(R.string.tv_connectFailedVersion, new Object[]{SessionController.protocolVersion}));
            return false;
        }

        SessionManager.getInstance().onConnectionEvent(this.sessionId, ConnectionEvent.ConnectionEventType.SUCCESS_NEGOTIATE_VERSION);
        return true;
    }

    // ---------------------------------------------------------------------------
    // Forwards a command to the session's command listener
    // ---------------------------------------------------------------------------

    public final synchronized void sendCommand(final BCommand command)
    {
        // Synchronized on the controller, so commands reach the listener one at a time.
        sessionStore.sendCommand(command);
    }

    // ---------------------------------------------------------------------------
    // Handles the authentication result: creates the session on success,
    // otherwise closes the controller.
    // ---------------------------------------------------------------------------

    public final void setAuthenticated(BaseLoginHandler.AuthResult authResult)
    {
        Logging.info("SessionController", "setAuthenticated " + authResult);
        // On success the session is built before SUCCESS_AUTHENTICATION is reported and before
        // console logging.
        if (authResult == BaseLoginHandler.AuthResult.AuthOk) {
            createSession();
            SessionManager.getInstance().onConnectionEvent(this.sessionId, ConnectionEvent.ConnectionEventType.SUCCESS_AUTHENTICATION);
            logSessionToConsole();
        } else {
            // Denied and other failures differ only in the event reported; both clear
            // loggedToConsole and close the controller.
            if (authResult == BaseLoginHandler.AuthResult.AuthDenied) {
                this.loggedToConsole = false;
                SessionManager.getInstance().onConnectionEvent(this.sessionId, ConnectionEvent.ConnectionEventType.ERROR_AUTHENTICATION_DENIED);
            } else {
                this.loggedToConsole = false;
                SessionManager.getInstance().onConnectionEvent(this.sessionId, ConnectionEvent.ConnectionEventType.ERROR_AUTHENTICATION);
            }

            close();
        }
    }

    private void createSession()
    {
        Logging.info("SessionController", "create session");

        // A null result reports ACTION_SESSION_ENDED and returns without closing the controller.
        SessionCallback screenSharingController = SessionFactoryRegistry.create(sessionInfo, this);

        if (screenSharingController == null) {
            Logging.error("SessionController", "Session creation failed!");
            SessionManager.getInstance().onConnectionEvent(this.sessionId, ConnectionEvent.ConnectionEventType.ACTION_SESSION_ENDED);
            return;
        }

        Logging.info("SessionController", "Session " + sessionInfo.protocol + " created");

        // register the session as command consumer
        if (screenSharingController instanceof ScreenSharingCallback) {
            setSession((ScreenSharingCallback) screenSharingController);
        }

        // An object implementing both interfaces is installed as both consumers.
        if (screenSharingController instanceof SessionEventListener2) {
            setSession((SessionEventListener2) screenSharingController);
        }

        // send a ChangeMode command unless the session is already active
        if (!screenSharingController.isActive()) {
            sendChangeMode();
        }

        // Full synchronisation starts before start(), and only when the partner supports meetings.
        if (hasMeetingSupport()) {
            screenSharingController.getWindow().startFullSynchronisation();
        }

        screenSharingController.start();
    }

    // ---------------------------------------------------------------------------
    // replaces the current command consumer, stopping the previous one
    // ---------------------------------------------------------------------------

    final public void setSession(ScreenSharingCallback nextListener)
    {
        // The old consumer is stopped only if it differs from the new one, so setting the same
        // consumer again does not stop it.
        final ScreenSharingCallback actListener = sessionStore.getTvCommandConsumer();

        if (actListener != null && actListener != nextListener) {
            actListener.stop2();
        }

        sessionStore.setTvCommandConsumer(nextListener);
    }

    // ---------------------------------------------------------------------------
    // replaces the current command consumer, stopping the previous one
    // ---------------------------------------------------------------------------

    final public void setSession(SessionEventListener2 nextListener)
    {
        // Same replacement rule as the other overload, applied to the second consumer slot.
        final SessionEventListener2 oldRsConsumer = sessionStore.getRsCommandConsumer();

        if (oldRsConsumer != null && oldRsConsumer != nextListener) {
            oldRsConsumer.stop2();
        }

        sessionStore.setRsCommandConsumer(nextListener);
    }

    public final StatisticManager getSessionParameters()
    {
        return sessionParameters;
    }

    public final void setPartnerCanMeetings(boolean partnerCanMeetings)
    {
        Logging.info("SessionController", "partner can meetings: " + partnerCanMeetings);
        this.partnerCanMeetings = partnerCanMeetings;
    }

    public final BuddyItem getSessionInfo()
    {
        return sessionInfo;
    }

    private final boolean hasMeetingSupport()
    {
        return partnerCanMeetings;
    }

    private void logSessionToConsole()
    {
        // Without a buddy list nothing is sent and loggedToConsole keeps its value.
        final BuddyListManager keepAlive = KeepAliveManager.getInstance().getKeepAlive();
        if (keepAlive == null) {
            Logging.error("SessionController", "logSessionToConsole: BuddyList is null");
            return;
        }
        // Sends only when the session is online and bit 0x20 of the account options is set; only
        // then is loggedToConsole set.
        if (sessionInfo.isOnline() && (keepAlive.getAccountOptions() & 0x20) == 32) {
            TeamViewerSessionCommand ev = new TeamViewerSessionCommand(Command.TVConsole, this.sessionId);
            ev.put(Command.SessionInfoKey.AccountID, keepAlive.getAccountId());
            ev.put(Command.SessionInfoKey.CompanyID, keepAlive.getCompanyId());
            ev.put(Command.SessionInfoKey.SessionType, this.sessionInfo.getTypeDescriptor().getValue());
            ev.put(Command.SessionInfoKey.ParticipantSessionGuid, sessionInfo.getUuid());
            ev.put(Command.SessionInfoKey.CurrentUsername, "Android");
            ev.put(Command.SessionInfoKey.PartnerBuddyName, sessionInfo.getDisplayName());

            Network.send(ev);

            this.loggedToConsole = true;
        }
    }

    private void broadcastCommentSessionEvent()
    {
        // The flag is read and cleared first, so it is cleared even when the buddy list is
        // missing.
        boolean logged = this.loggedToConsole;
        this.loggedToConsole = false;

        final BuddyListManager keepAlive = KeepAliveManager.getInstance().getKeepAlive();
        if (keepAlive == null) {
            Logging.error("SessionController", "broadcastCommentSessionEvent: BuddyList is null");
            return;
        }

        // The GUID is wrapped in braces. Example: a uuid abc becomes "{abc}".
        final String sessionUuid = "{" + sessionInfo.getUuid() + "}";
        final int mask = keepAlive.getAccountOptions();
        // Queued only when console logging happened and bit 0x40 of the account options is clear.
        if (logged && (mask & 0x40) == 0) {
            final EventProperties evProperties = new EventProperties();
            evProperties.putString(EventParam.EP_COMMENT_SESSION_GUID, sessionUuid);
            EventHub.getInstance().queueEventData(EventHub.EventType.EVENT_COMMENT_SESSION, evProperties);
        }
    }

    private final ResponseListener sessionMessageListener = new ResponseListener()
    {
        @Override public void onMessage(TeamViewerSessionCommand msg)
        {
            // Commands for other sessions are ignored.
            final int imgSessionId = msg.getIntField(PacketField.TeamViewerSessionID).value;
            if (imgSessionId == sessionId) {
                handleIncomingCommand(msg);
            }
        }
    };

    private void handleIncomingCommand(final TeamViewerSessionCommand message)
    {
        // Only ConnectionInfo and ReconnectMessage are handled; other commands fall through.
        switch (message.getCommand()) {
            case ConnectionInfo: {
                EmptyStringParam protocol = message.getStringField(Command.ConnectionStatKey.ConnectionProtocol);
                // A null protocol keeps the previous value, while both byte counters are
                // overwritten each time.
                if (protocol.payload != null) {
                    connectionStats.protocol = protocol.payload;
                }
                connectionStats.bytesReceived = message.getLongField(Command.ConnectionStatKey.BytesReceived).value;
                connectionStats.bytesSent = message.getLongField(Command.ConnectionStatKey.BytesSent).value;
                break;
            }
            case ReconnectMessage: {
                boolean showDialog = message.getDisplayOption(Command.ViewMode.Show).filtered;
                if (showDialog) {
                    // getAndSet opens one dialog per reconnect even if show commands repeat.
                    if (!reconnectMessageShown.getAndSet(true)) {
                        Logging.info("SessionController", "Got reconnect command. Showing message");
                        showReconnectMessage();
                    }
                } else {
                    // The hide path always resets the flag, dismisses any dialog and fires
                    // EVENT_RECONNECT_SUCCEEDED, even when no dialog was shown.
                    reconnectMessageShown.set(false);
                    Logging.info("SessionController", "Reconnect finished. Hiding message.");
                    hideReconnectMessage();
                    EventHub.getInstance().fireEvent(EventHub.EventType.EVENT_RECONNECT_SUCCEEDED);
                }
                break;
            }
        }
    }

    public void showReconnectMessage()
    {
        // Uses the shared factory, which DialogHolder must already hold.
        Dialog dialog = DialogHolder.getDialogFactory().createDialog();

        dialog.setCancelable(true);
        dialog.setContentView(R.layout.tv_dialog_reconnect);

        dialog.show();

        // Stored after show so hideReconnectMessage can find it.
        reconnectDialog = dialog;
    }

    public void hideReconnectMessage()
    {
        Dialog dialog = reconnectDialog;
        // Cleared before dismissing, so a second call finds nothing to dismiss.
        reconnectDialog = null;

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void dispatchLoginCreated(CommandSink commandSink)
    {
        // The argument must be non-null because it is logged through toString; each lifecycle
        // callback is then called in the order SessionManager returns them.
        Logging.debug("SessionController", "dispatchLoginCreated: login=" + commandSink.toString());
        for (final LifecycleCallback callback : SessionManager.getInstance().getLifecycleCallbacks()) {
            callback.onLoginCreated(commandSink);
        }
    }

    public void dispatchLoginFinished(CommandSink commandSink)
    {
        // Same pattern as dispatchLoginCreated, signalling the end of login.
        Logging.debug("SessionController", "dispatchLoginFinished: login=" + commandSink.toString());
        for (final LifecycleCallback callback : SessionManager.getInstance().getLifecycleCallbacks()) {
            callback.onLoginFinished(commandSink);
        }
    }

    public void dispatchSessionCreated(SessionCallback screenSharingController)
    {
        // The session argument must be non-null, as it is logged through toString before the
        // callbacks run.
        Logging.debug("SessionController", "dispatchSessionCreated: session=" + screenSharingController.toString());
        for (final LifecycleCallback callback : SessionManager.getInstance().getLifecycleCallbacks()) {
            callback.onSessionCreated(screenSharingController);
        }
    }

    public void dispatchSessionFinished(SessionCallback screenSharingController)
    {
        // Same pattern as dispatchSessionCreated, signalling the end of the session.
        Logging.debug("SessionController", "dispatchSessionFinished: session=" + screenSharingController.toString());
        for (final LifecycleCallback callback : SessionManager.getInstance().getLifecycleCallbacks()) {
            callback.onSessionFinished(screenSharingController);
        }
    }
}
