/*
 * Binds one meeting session to a native participant registry. The constructor picks the local
 * participant id, stores the connection parameters, hands the registry pointer to the
 * inter-process connector and starts listening for new participants. Other methods read
 * participants, register or subscribe streams, or send stream commands through the session
 * manager. shutdown undoes the listener, the shared destination id, the connect parameters and the
 * connector pointer, and should be called once the session ends.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.network.InterProcessGUIConnector;
import com.ixnevan.teamviewerlib.settings.Settings;

public class ParticipantManager {
	/**
	 * Runs on each new-participant event until the local id becomes known. It then stores that id
	 * in the shared destination slot once and unregisters itself, so later events are ignored.
	 */
	private final EventListener2 eventListener = new EventListener2() {
		@Override
		public void onEvent(EventHub.EventType eventType, EventProperties eventData) {
			Participant participantIdentifier = ParticipantManager.this.getSelfParticipantId();
			if ((CommandFlags.destinationParticipantId.equals(Participant.UNKNOWN)) && (!participantIdentifier.equals(Participant.UNKNOWN))) {
				Logging.info("JParticipantManager", "DestinationParticipantID set: " + participantIdentifier);
				CommandFlags.destinationParticipantId = participantIdentifier;
				EventHub.getInstance().removeListener(ParticipantManager.this.eventListener);
			}
		}
	};
	private final int sessionId;
	private final ParticipantManagerRef participantRegistry;

	public ParticipantManager(BuddyItem buddy) {
		this.sessionId = buddy.index;
		this.participantRegistry = new ParticipantManagerRef();

		int participantId = 0;
		// For a selected buddy, the id is the device's own IPv4 address as an int; otherwise it is
		// the client id from settings.
		if (buddy.isSelected()) {
			participantId = HelperFuncs.parseIPv4Address(HelperFuncs.getOwnIpAddress());

		} else {
			participantId = Settings.getInstance().getClientId();
		}

		participantRegistry.setMyParticipantId(new Participant(participantId, sessionId));
		participantRegistry.setSessionConnectionParam(ConnectParamWrapper.createAsWeakPtr(sessionId, buddy.protocol.getValue(), buddy.isBlocked(), buddy.isSelected()));

		// Lets native inter-process code reach this registry; shutdown sets the pointer to 0
		// again.
		InterProcessGUIConnector.setParticipantManager(ParticipantManagerRef.getCPtr(participantRegistry));

		EventHub.getInstance().addListener(eventListener, EventHub.EventType.EVENT_MEETING_NEW_PARTICIPANT);
	}

	public final ParticipantList getParticipantList() {
		ParticipantList participantList = new ParticipantList();
		// Copies the native ids into a fresh list, so callers get a snapshot, and any duplicate
		// ids are dropped by addParticipant.
		ParticipantIdentifierVector participantIdentifierVec = participantRegistry.getParticipantIds();

		long termCount = participantIdentifierVec.size();
		for (int i = 0; i < termCount; i++) {
			participantList.addParticipant(participantIdentifierVec.get(i));
		}
		return participantList;
	}

	/**
	 * Builds a subscribe-stream command carrying the stream id, the enable flag and a no-error
	 * code, then sends it through the session manager.
	 */
	public final void subscribeStream(final Participant participant, final int streamId, final boolean subscribe) {
		MeetingCommandMessage commandMsg = new MeetingCommandMessage(MeetingCommandType.MeetingSubscribeStream);
		commandMsg.put(MeetingCommandType.MeetingParam.StreamIdentifier, streamId);
		commandMsg.put(MeetingCommandType.MeetingStreamSubscribeOption.MeetingStreamSubscribe_Enable, subscribe);

		commandMsg.put(MeetingCommandType.MeetingParam.Error, MeetingErrors.ErrorCode.MeetingError_None.getCode());

		SessionManager.getInstance().sendCommand(commandMsg);
	}

	public final void registerOutgoingStream(ScreenSharingTypes.StreamType streamType) {
		// Uses a default-constructed participant as the target.
		registerOutgoingStreamFor(streamType, new Participant());
	}

	public final void registerOutgoingStreamFor(ScreenSharingTypes.StreamType streamType, Participant participant) {
		StreamInfo streamInfo = StreamInfo.create(streamType);
		// The stream properties come from the per-type defaults; a type with no defaults is only
		// logged and nothing is registered.
		if (streamInfo != null) {
			participantRegistry.registerNewStreamWithoutCallback(streamType.getValue(), streamInfo.priority, streamInfo.tolerateLoss, streamInfo.compression.getValue(), false, streamInfo.defaultEnabled, streamInfo.featureLevel, participant);
		} else
			Logging.error("JParticipantManager", "registerOutgoingStream: stream info is null");
	}

	public final Participant getDestinationParticipantId() {
		return participantRegistry.getUniquePartner();
	}

	public final Participant getSelfParticipantId() {
		return participantRegistry.getMyParticipantId();
	}

	public final void startFullSynchronisation() {
		Logging.debug("JParticipantManager", "startFullSynchronisation");
		participantRegistry.startFullSynchronisation(sessionId);
	}

	public final int getStreamCount(ScreenSharingTypes.StreamType type) {
		// Returns the registry's outgoing stream id for the type, narrowed to int.
		return (int)participantRegistry.getOutgoingStreamId(type.getValue());
	}

	public final void registerStream(int streamId, ScreenSharingTypes.StreamType streamType, long features) {
		// The native struct is filled field by field before the registry subscribes it.
		DataStream dataStream = new DataStream();
		dataStream.setStreamId(streamId);
		dataStream.setStreamType(streamType.getValue());
		dataStream.setRequiredFeatures(features);
		participantRegistry.subscribeStream(dataStream);
	}

	public final void shutdown() {
		Logging.debug("JParticipantManager", "shutdown");

		EventHub.getInstance().removeListener(eventListener);

		// Resets the shared destination id, so a later manager's listener can set it again.
		CommandFlags.destinationParticipantId = Participant.UNKNOWN;

		ConnectParamWrapper.deleteConnectParamPtr();

		InterProcessGUIConnector.setParticipantManager(0L);
	}
}
