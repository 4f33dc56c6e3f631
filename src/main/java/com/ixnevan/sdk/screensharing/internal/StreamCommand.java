package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

/**
 * Wraps a BCommand as a TV command whose number carries the CommandContext, so getCommandContext
 * can recover it; every constructor but the handle wrapper tags a KnownStream.
 */
public class StreamCommand extends BCommand {
	public StreamCommand(CommandContext aCommandContext, StreamConstants.StreamKind aStreamKind) {
		super(CommandType.TVCommand, aCommandContext.getNumber());
		addParam(CommandParameter.KnownStream, aStreamKind.getValue());
	}
	
	//private stream
	public StreamCommand(CommandContext aCommandContext, ParticipantIdentifier aTargetParticipant) {
		super(CommandType.TVCommand, aCommandContext.getNumber());
		// A private stream is addressed to one participant, so the target ID is always sent
		// alongside the stream kind.
		addParam(CommandParameter.KnownStream, StreamConstants.StreamKind.PrivateStream.getValue());
		addParam(CommandParameter.TargetParticipantID, aTargetParticipant.getValue());
	}
	
	//file transfer
	public StreamCommand(FileTransferMessageType aMessage, ParticipantIdentifier aTargetParticipant) {
		// Here the command number is the file transfer message code rather than a CommandContext
		// number, so getCommandContext decodes that code as a context.
		super(CommandType.TVCommand, aMessage.getCode());
		addParam(FileTransferMessageType.FileTransferField.iSessionID, 1001);
		addParam(CommandParameter.KnownStream, StreamConstants.StreamKind.DefaultStream_File.getValue());
		addParam(CommandParameter.TargetParticipantID, aTargetParticipant.getValue());
	}
	
	public StreamCommand(CommandContext aCommandContext) {
		super(CommandType.TVCommand, aCommandContext.getNumber());
		addParam(CommandParameter.KnownStream, StreamConstants.StreamKind.DefaultStream_Misc.getValue());
	}
	
	public StreamCommand(BCommand aCommand) {
		// Wraps an existing command by its handle and adds no parameters.
		super(aCommand.getHandle());
	}
	
	public CommandContext getCommandContext() {
		return CommandContext.fromNumber(getNumber());
	}
	
	@Override
	public String toString() {
		return super.toString() + " ct=" + getCommandContext();
	}
}
