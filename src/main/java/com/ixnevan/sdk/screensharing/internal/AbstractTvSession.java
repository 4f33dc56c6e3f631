package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.internal.ConnectionTypes.SessionType;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingTypes.StreamType;
import com.ixnevan.sdk.screensharing.internal.CommandContext.ControlModeField;
import com.ixnevan.teamviewerlib.bcommands.BCommand;

/**
 * Specialization of session for TV only. 
 * 
 */
public abstract class AbstractTvSession implements SessionCallback {
	private ConnectionType     state      = ConnectionType.Undefined;
    protected final SessionController        connection;

    protected final AccessControlManager     inputs;
    protected final SessionInfo              outputs;
    private   final RemoteSettings           connectionMode;
    private   final ParticipantManager       commandQueue;

    /**
     * Create a session instance for one connection.
     *
     * @param connection
     *      the connection of this session
     * @param mode
     *      describes the scenario of the session
     * @param sendMode
     * 		Define if the constructor should send the control mode
     */
    protected AbstractTvSession(SessionController connection, SessionType mode, boolean sendMode) {
        // Registered before any field is set, so the manager can see this session while
        // construction is still running.
        SessionManager.getInstance().setCurrentSession(this);
        this.connection = connection;
        inputs = new AccessControlManager();
        outputs = new SessionInfo();
        connectionMode = new RemoteSettings(mode);
        BuddyItem info = connection.getSessionInfo();
        commandQueue = new ParticipantManager(info);
        // The initial state comes from the outgoing rights of the connection's session info.
        state = ConnectionType.fromCode(info.rightsOutgoing);
        if (sendMode) {
        	// update partner abou connection mode	
            sendConnectionMode(mode);
        }
        // report the session after initial setup
        connection.dispatchSessionCreated(this);
    }
    /**
     * Cleanup of all data within the class for the session.
     */
    public void cleanup() {
        // Observers are dropped before the connection is told the session is finished, so no
        // listener sees later updates.
        inputs.clearObservers();
        outputs.clearObservers();
        commandQueue.shutdown();
        connection.dispatchSessionFinished(this);
    }

    /**
     * Sends the specified command to the partner.
     *
     * @param command
     *      that should be sent
     * @param simulate
     *      if set to true the command is only sent when the settings of this session allow it
     * @return true if the command has been sent
     */
    public final boolean sendCommand(StreamCommand command, boolean simulate) {
    	SessionController c = this.connection;
        // Sends when simulate is false, or when the input-disabled setting is off; a null
        // connection always gives false.
        if ((!simulate || !connectionMode.getInputDisabled()) && c != null) {
            c.sendCommand(command);
            return true;
        }
        return false;
    }

    /**
     * Access to the connection parameters of this session.
     *
     * @return the statistics of the connection or null if there is no connection
     */
    @Override
    public final StatisticManager getListener() {
        SessionController c = this.connection;
        return c != null ? c.getSessionParameters() : null;
    }

    /**
     * Getter method for the access control of this session.
     *
     * @return the access control manager of this session
     */
    @Override
    public final AccessControlManager getView() {
        return inputs;
    }

    /**
     * Getter method for the settings of this session.
     *
     * @return the settings that have been applied
     */
    @Override
    public final RemoteSettings getSettings() {
        return connectionMode;
    }

    /**
     * Getter method for the participants of this session.
     *
     * @return the participant manager of this session
     */
    @Override
    public final ParticipantManager getWindow() {
        return commandQueue;
    }

    /**
     * Subclasses may override this method.
     *
     * @return false by default
     */
    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Assigns the next stream id (based on the type) to the command field.
     */
    protected final void addStreamId(BCommand cmd, StreamType type) {
        // An id already set is only logged and then overwritten.
        IntField id = cmd.getIntField(PacketField.StreamID);
        if (id.type > 0)
            Logging.warning("AbstractTVSession", "Command has already a stream id = " + id.value);

        // The new stream id equals the current count of streams of this type, so ids within a type
        // start at 0.
        int streamId = getWindow().getStreamCount(type);
        cmd.put(PacketField.StreamID, streamId);
    }

    /**
     * Notifies the session manager that the current session has ended.
     *
     * @param reason
     *      that describes the close event
     * @return if the event has been handled
     */
    @Override
    public boolean handleEvent(CloseReason reason) {
        SessionManager manager = SessionManager.getInstance();
        // Reports the end for the manager's current session id, not for this session in
        // particular.
        manager.onConnectionEvent(manager.getCurrentSessionId(), ConnectionEvent.ConnectionEventType.ACTION_SESSION_ENDED);
        return true;
    }

    /**
     * Sends the specified connection mode to the partner.
     *
     * @param mode
     *      in which the session is running
     */
    private final void sendConnectionMode(SessionType mode) {
        StreamCommand command = new StreamCommand(CommandContext.TVCmdConnectionMode);
        command.put(ControlModeField.Mode, mode.getValue());
        // simulate false, so this send ignores the session's settings.
        sendCommand(command, false);
    }
}
