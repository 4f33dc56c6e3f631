/*
 * Maps one-byte meeting command codes to named constants and back. Each constant keeps its code,
 * and fromCode turns a received byte into a constant through a table that the static block fills
 * at class load. The nested enums hand out parameter and option bytes through readByte.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum MeetingCommandType
{
	MeetingCmdEmpty(0x00),
	MeetingRegisterStream(0x01),
	MeetingCloseStream(0x02),
	MeetingSubscribeStream(0x03),
	MeetingAddParticipant(0x04),
	MeetingRemoveParticipant(0x05),
	MeetingSwitchRole(0x06),
	MeetingCommitControl(0x07),
	MeetingChangeRoleValue(0x08),
	MeetingEndSession(0x09),
	MeetingRestartCachedStream(0x0A),
	MeetingPMCommand(0x0B),
	MeetingConnect(0x0C),
	MeetingPMSynchronizationComplete(0x0D),
	MeetingResetCachedStream(0x0E),
	MeetingLicenseLimitReached(0x0F),
	MeetingAccessControl(0x10),
	MeetingInteractionDefaults(0x11),
	MeetingRequestPresenterHandover(0x12),
	MeetingPseudoRouterRemovePartner(0x13),
	MeetingStreamGroupLimits(0x14);
	
	private byte code = 0;
	
	MeetingCommandType(int aValue)
	{
		code = (byte)aValue;
	}
	
	public byte getCode()
	{
		return code;
	}
	
	static private final int valueCount = MeetingCommandType.values().length;
	static private final MeetingCommandType[] byCode = new MeetingCommandType[valueCount];
	
	/**
	 * Codes run densely from 0x00 to 0x14, so bytes 0 to 20 index the table directly, e.g. 0x0C
	 * gives MeetingConnect. Bytes of 0x15 and up, or negative bytes (any wire value above 0x7F),
	 * give MeetingCmdEmpty instead of an index error.
	 */
	public static MeetingCommandType fromCode(byte aCode)
	{
		if(aCode >= valueCount || aCode < 0)
		{
			return MeetingCmdEmpty;
		}
		
		return byCode[aCode];
	}
	
	/**
	 * Stores each constant at the index of its code, so codes must stay unique and below the
	 * constant count.
	 */
	static
	{
		for(MeetingCommandType ct : MeetingCommandType.values())
		{
			byCode[ct.getCode()] = ct;
		}
	}

	// Meeting command params
	public enum MeetingParam implements ByteReader
	{
		Source(0x01),
		Destination(0x02),
		StreamIdentifier(0x03),
		Error(0x04),
		Synchronisation(0x05);
		
		private final byte code;

		MeetingParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public byte readByte()
		{
			return code;
		}
	}
	
	public enum MeetingStreamSubscribeOption implements ByteReader
	{
		MeetingStreamSubscribe_Enable(0x64);
		
		private final byte code;

		MeetingStreamSubscribeOption(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public byte readByte()
		{
			return code;
		}
	}
	
}
