/*
 * Wraps a BCommand of type RemoteSupport whose subtype byte holds an RSCommandType code. The
 * second constructor reuses another command's handle, and getRemoteType decodes the subtype with
 * fromCode.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

public class RemoteSupportMessage extends BCommand
{
	public RemoteSupportMessage(RSCommandType ct)
	{
		super(CommandType.RemoteSupport, ct.getCode());
	}

	public RemoteSupportMessage(BCommand aCommand)
	{
		super(aCommand.getHandle());
	}
	
	public RSCommandType getRemoteType()
	{
		return RSCommandType.fromCode(getCommandSubType());
	}	
	
	@Override
	public String toString()
	{
		return super.toString() + " ct=" + getRemoteType();
	}	
}
