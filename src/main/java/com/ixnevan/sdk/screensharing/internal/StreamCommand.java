/*
 * Builds TVCommand packets whose subtype is a command-context number or a file-transfer code, each
 * tagged with the stream it travels on. The constructors pick the stream kind: a given kind, the
 * private stream to one participant, the file stream, or by default the misc stream.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

public class StreamCommand extends BCommand {
	public StreamCommand(CommandContext aCommandContext, ScreenSharingTypes.StreamKind aStreamKind) {
		super(CommandType.TVCommand, aCommandContext.getNumber());
		put(PacketField.KnownStream, aStreamKind.getValue());
	}
	
	//private stream
	public StreamCommand(CommandContext aCommandContext, Participant aTargetParticipant) {
		super(CommandType.TVCommand, aCommandContext.getNumber());
		put(PacketField.KnownStream, ScreenSharingTypes.StreamKind.PrivateStream.getValue());
		put(PacketField.TargetParticipantID, aTargetParticipant.getValue());
	}
	
	//file transfer
	public StreamCommand(FileTransferMessageType aMessage, Participant aTargetParticipant) {
		super(CommandType.TVCommand, aMessage.getCode());
		// File-transfer commands also carry a session id field and name the target participant.
		put(FileTransferMessageType.FileTransferField.iSessionID, 1001);
		put(PacketField.KnownStream, ScreenSharingTypes.StreamKind.DefaultStream_File.getValue());
		put(PacketField.TargetParticipantID, aTargetParticipant.getValue());
	}
	
	public StreamCommand(CommandContext aCommandContext) {
		super(CommandType.TVCommand, aCommandContext.getNumber());
		put(PacketField.KnownStream, ScreenSharingTypes.StreamKind.DefaultStream_Misc.getValue());
	}
	
	public StreamCommand(BCommand aCommand) {
		// Wraps an existing command by its handle instead of setting new fields.
		super(aCommand.getHandle());
	}
	
	public CommandContext getCommandContext() {
		// Maps the subtype back to a CommandContext; for file-transfer commands the subtype is a
		// message code instead.
		return CommandContext.fromNumber(getCommandSubType());
	}
	
	@Override
	public String toString() {
		return super.toString() + " ct=" + getCommandContext();
	}
}
