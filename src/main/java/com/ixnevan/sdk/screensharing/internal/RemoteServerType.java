/*
 * Lists six server types with byte codes 0 to 5, read through getCode, with unknown at 0.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum RemoteServerType
{
	RSServerType_Unknown(0x0),
	RSServerType_RemoteSupport(0x1),
	RSServerType_MobileSDK(0x2),
	RSServerType_Full(0x3),
	RSServerType_QuickSupport(0x4),
	RSServerType_Host(0x5);
	
	private final byte code;

	RemoteServerType(int aValue)
	{
		code = (byte)aValue;
	}
	
	public final byte getCode()
	{
		return code;
	}
}
