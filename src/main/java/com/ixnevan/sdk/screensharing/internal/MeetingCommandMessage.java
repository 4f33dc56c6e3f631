/*
 * A BCommand of type MeetingCommand whose subtype byte carries a MeetingCommandType code, which
 * getMeetingType decodes and toString appends.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.bcommands.BCommand;

public class MeetingCommandMessage extends BCommand
{
	public MeetingCommandMessage(MeetingCommandType ct)
	{
		super(CommandType.MeetingCommand, ct.getCode());
	}

	public MeetingCommandType getMeetingType()
	{
		return MeetingCommandType.fromCode(getCommandSubType());
	}	
	
	@Override
	public String toString()
	{
		return super.toString() + " ct=" + getMeetingType();
	}	
}
