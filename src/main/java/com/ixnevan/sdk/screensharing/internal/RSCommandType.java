/*
 * Names the one-byte remote support command codes and converts a received byte back to its
 * constant. It also pairs each listed response or follow-up command with the command it is matched
 * to. Both static blocks run once at class load, after the constants exist, so fromCode and
 * getRequestFor only read what they built. The nested enums supply the byte keys of command
 * parameters through readByte, or plain int values through getValue for error, result and image
 * format codes.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.EnumMap;
import java.util.Map;

public enum RSCommandType
{
	RSCmdEmpty(0x00),
	RSCmdRequestSession(0x01),
	RSCmdRequestSessionResponse(0x02),
	RSCmdDiscoverModules(0x03),
	RSCmdDiscoverModulesResponse(0x04),
	RSCmdSetupComplete(0x05),
	RSCmdSetupCompleteResponse(0x06),
	RSCmdSubscribeModules(0x07),
	RSCmdSubscribeModulesResponse(0x08),
	RSCmdSubscribeModulesConfirmed(0x09),
	RSCmdUnsubscribeModules(0x0A),
	RSCmdUnsubscribeModulesResponse(0x0B),
	RSCmdSessionTeardown(0x0C),
	RSCmdSessionTeardownResponse(0x0D),
	RSCmdSessionSummary(0x0E),
	RSCmdSessionEnd(0x0F),
	RSCmdDeviceInfo(0x10),
	RSCmdMonitorData(0x11),
	RSCmdNudge(0x12),
	RSCmdOpenUri(0x13),
	RSCmdDiscoverProvidedFeatures(0x14),
	RSCmdDiscoverProvidedFeaturesResponse(0x15),
	RSCmdRequestProvidedFeatures(0x16),
	RSCmdRequestProvidedFeaturesResponse(0x17),
	RSCmdAppStateUpdate(0x18),
	RSCmdGetInstalledApps(0x19),
	RSCmdGetInstalledAppsResponse(0x1A),
	RSCmdGetIcon(0x1B),
	RSCmdGetIconResponse(0x1C),
	RSCmdInstallApp(0x1D),
	RSCmdInstallAppResponse(0x1E),
	RSCmdRemoveApp(0x1F),
	RSCmdRemoveAppResponse(0x20),
	RSCmdProcessStateUpdate(0x21),
	RSCmdGetRunningProcesses(0x22),
	RSCmdGetRunningProcessesResponse(0x23),
	RSCmdStopProcesses(0x24),
	RSCmdStopProcessesResponse(0x25),
	RSCmdGetProcessIcon(0x26),
	RSCmdGetProcessIconResponse(0x27),
	RSCmdSetProcessUpdateInterval(0x28),
	RSCmdSetProcessUpdateIntervalResponse(0x29),	
	RSCmdWifiConfigurationOperation(0x2A),
	RSCmdWifiConfigurationOperationResponse(0x2B),
	RSCmdGetSystemLog(0x2C),
	RSCmdGetSystemLogResponse(0x2D),
	RSCmdGetSystemLogUpdate(0x2E),
	RSCmdSystemLogUpdate(0x2F),
	RSCmdRequestScreenshot(0x30),
	RSCmdScreenshotResponse(0x31),
	RSCmdSubscribeModulesConfirmedResponse(0x32),
	RSCmdEmailConfigurationOperation(0x33),
	RSCmdEmailConfigurationOperationResponse(0x34),
	RSCmdExchangeConfigurationOperation(0x35),
	RSCmdExchangeConfigurationOperationResponse(0x36),
	RSCmdMobileConfiguration(0x37),
	RSCmdMobileConfigurationResponse(0x38),
	RSCmdRequestAllLastMonitorData(0x39),
	RSCmdSendAccessControls(0x3A),
	RSCmdSendFileStatisticsUpdate(0x3B),
	RSCmdSendFileAllFilesReceived(0x3C),
	RSCmdAskConfirmation(0x3D),
	RSCmdAskConfirmationResponse(0x3E);
	
	private byte code = 0;
	
	RSCommandType(int aValue)
	{
		// Every code is below 0x80, so the byte cast keeps its value unchanged.
		code = (byte)aValue;
	}
	
	public final byte getCode()
	{
		return code;
	}
	
	/**
	 * There are 63 constants, so valueCount is 63, and codes 0x00 to 0x3E fill byCode with no gap.
	 */
	static private final int valueCount = RSCommandType.values().length;
	static private final RSCommandType[] byCode = new RSCommandType[valueCount];
	
	/**
	 * A byte from 0 to 62 is used directly as an index, e.g. 0x13 gives RSCmdOpenUri. A byte of 63
	 * and up, or a negative byte (any wire value above 0x7F), gives RSCmdEmpty.
	 */
	public static final RSCommandType fromCode(byte aCode)
	{
		if(aCode >= valueCount || aCode < 0)
		{
			return RSCmdEmpty;
		}
		
		return byCode[aCode];
	}
	
	/**
	 * This runs after valueCount and byCode are assigned, because static initializers run in
	 * textual order. A new constant needs the next free code, or a slot stays null or the store
	 * overflows the array.
	 */
	static
	{
		for(RSCommandType ct : RSCommandType.values())
		{
			byCode[ct.getCode()] = ct;
		}
	}
	
	/**
	 * Keyed by the incoming command type, with the type it is matched to as the value. It is
	 * written only during class loading.
	 */
	private static final Map< RSCommandType, RSCommandType > requestForResponse = new EnumMap< RSCommandType, RSCommandType >(RSCommandType.class); 
	
	/**
	 * Returns null for any type that has no entry, such as RSCmdGetRunningProcessesResponse or any
	 * plain request. RSCmdScreenshotResponse gives RSCmdRequestScreenshot.
	 */
	public static final RSCommandType getRequestFor(RSCommandType aResponse)
	{
		return requestForResponse.get(aResponse);
	}
	
	static
	{
		requestForResponse.put(RSCmdRequestSessionResponse, RSCmdRequestSession);
		// This type is paired with itself, so getRequestFor hands back the very type it was given.
		requestForResponse.put(RSCmdSendAccessControls, RSCmdSendAccessControls);
		requestForResponse.put(RSCmdDiscoverModulesResponse, RSCmdDiscoverModules);
		requestForResponse.put(RSCmdSetupCompleteResponse, RSCmdSetupComplete);
		requestForResponse.put(RSCmdSessionTeardownResponse, RSCmdSessionTeardown);
		// The session end is paired with the teardown response rather than with a request type.
		// Repeated calls therefore walk from RSCmdSessionEnd to RSCmdSessionTeardownResponse to
		// RSCmdSessionTeardown.
		requestForResponse.put(RSCmdSessionEnd, RSCmdSessionTeardownResponse);
		requestForResponse.put(RSCmdSubscribeModulesResponse, RSCmdSubscribeModules);
		// The subscribe entries form a chain. ConfirmedResponse gives Confirmed, Confirmed gives
		// RSCmdSubscribeModulesResponse, and that gives RSCmdSubscribeModules.
		requestForResponse.put(RSCmdSubscribeModulesConfirmed, RSCmdSubscribeModulesResponse);
		requestForResponse.put(RSCmdSubscribeModulesConfirmedResponse, RSCmdSubscribeModulesConfirmed);
		requestForResponse.put(RSCmdUnsubscribeModulesResponse, RSCmdUnsubscribeModules);
		requestForResponse.put(RSCmdDiscoverProvidedFeaturesResponse, RSCmdDiscoverProvidedFeatures);
		requestForResponse.put(RSCmdRequestProvidedFeaturesResponse, RSCmdRequestProvidedFeatures);
		requestForResponse.put(RSCmdGetInstalledAppsResponse, RSCmdGetInstalledApps);
		requestForResponse.put(RSCmdGetIconResponse, RSCmdGetIcon);
		requestForResponse.put(RSCmdInstallAppResponse, RSCmdInstallApp);
		requestForResponse.put(RSCmdRemoveAppResponse, RSCmdRemoveApp);
		requestForResponse.put(RSCmdWifiConfigurationOperationResponse, RSCmdWifiConfigurationOperation);
		requestForResponse.put(RSCmdGetSystemLogResponse, RSCmdGetSystemLog);
		// The log update is matched to RSCmdGetSystemLogUpdate, not to RSCmdGetSystemLog.
		requestForResponse.put(RSCmdSystemLogUpdate, RSCmdGetSystemLogUpdate);
		requestForResponse.put(RSCmdScreenshotResponse, RSCmdRequestScreenshot);
		requestForResponse.put(RSCmdAskConfirmationResponse, RSCmdAskConfirmation);
	}

	/**
	 * Each ByteReader enum below pairs names with parameter bytes, and readByte returns the stored
	 * code. The same byte, such as 0x01, recurs in many enums, so a code only has a meaning
	 * together with its enum.
	 */
	public enum ProtocolFeatureParam implements ByteReader
	{
		ProtocolVersion(0x01),
		FeatureFlags(0x02);
		
		private final byte code;

		ProtocolFeatureParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * ProtocolVersion is 0x01 here as in ProtocolFeatureParam, but 0x02 is UseFeatureFlags, and
	 * this enum adds 0x03 and 0x04.
	 */
	public enum ProtocolParam implements ByteReader
	{
		ProtocolVersion(0x01),
		UseFeatureFlags(0x02),
		UseProtocolVersion(0x03),
		ServerType(0x04);
		
		private final byte code;

		ProtocolParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * A single key, ModuleType at 0x01; ModuleTypeParam holds the same single code.
	 */
	public enum ModuleSingleParam implements ByteReader
	{
		ModuleType(0x01);

		private final byte code;

		ModuleSingleParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * Holds the same codes as ModuleFlagsParam: ModuleTypes at 0x01 and ModuleFeatureFlags at
	 * 0x02.
	 */
	public enum ModuleFlagsInfoParam implements ByteReader
	{
		ModuleTypes(0x01),
		ModuleFeatureFlags(0x02);

		private final byte code;

		ModuleFlagsInfoParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum ModuleFlagsParam implements ByteReader
	{
		ModuleTypes(0x01),
		ModuleFeatureFlags(0x02);

		private final byte code;

		ModuleFlagsParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * Keeps the two flag codes and adds ModuleRunStates at 0x03.
	 */
	public enum ModuleRunParam implements ByteReader
	{
		ModuleTypes(0x01),
		ModuleFeatureFlags(0x02),
		ModuleRunStates(0x03);

		private final byte code;

		ModuleRunParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * Only ModuleTypes at 0x01, as in ModuleTypesInfoParam and ModuleTypesParam.
	 */
	public enum ModuleTypesOnlyParam implements ByteReader
	{
		ModuleTypes(0x01);

		private final byte code;

		ModuleTypesOnlyParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * Here 0x02 is ModuleStates rather than feature flags, and ErrorCode takes 0x03.
	 */
	public enum ModuleStatusParam implements ByteReader
	{
		ModuleTypes(0x01),
		ModuleStates(0x02),
		ErrorCode(0x03);

		private final byte code;

		ModuleStatusParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum ModuleTypesInfoParam implements ByteReader
	{
		ModuleTypes(0x01);

		private final byte code;

		ModuleTypesInfoParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum ModuleTypesParam implements ByteReader
	{
		ModuleTypes(0x01);

		private final byte code;

		ModuleTypesParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum DeviceInfoParam implements ByteReader
	{
		DeviceInfoString(0x01);

		private final byte code;

		DeviceInfoParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * Carries only Reason at 0x01, the same as ReasonParam.
	 */
	public enum ReasonInfoParam implements ByteReader
	{
		Reason(0x01);

		private final byte code;

		ReasonInfoParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum ReasonParam implements ByteReader
	{
		Reason(0x01);

		private final byte code;

		ReasonParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum ModuleTypeParam implements ByteReader
	{
		ModuleType(0x01);

		private final byte code;

		ModuleTypeParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * Uses the same two codes as ModuleParam: ModuleType at 0x01 and ProvidedFeatures at 0x02.
	 */
	public enum ModuleInfoParam implements ByteReader
	{
		ModuleType(0x01),
		ProvidedFeatures(0x02);
		
		private final byte code;

		ModuleInfoParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum ModuleParam implements ByteReader
	{
		ModuleType(0x01),
		ProvidedFeatures(0x02);
		
		private final byte code;

		ModuleParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum DataParam implements ByteReader
	{
		data(0x01);
		
		private final byte code;

		DataParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	/**
	 * This enum stores an int and offers getValue instead of readByte; its values run densely from
	 * 0 for unknown to 6.
	 */
	public enum ErrorCodeParam
	{
		unknown(0x0),
		missingParameter(0x1),
		invalidParameter(0x2),
		fileNotFound(0x3),
		packageNotFound(0x4),
		timeout(0x5),
		deniedBySelfProtection(0x06); 
		
		private final int value;
		
		private ErrorCodeParam(int aValue)
		{
			value = aValue;
		}
		
		public final int getValue()
		{
			return value;
		}
	}

	/**
	 * Int values 0, 1 and 2, with 0 as unknown, as in ErrorCodeParam and ImageFormat.
	 */
	public enum ResultCode
	{
		unknown(0x0),
		success(0x1),
		failure(0x2);
		
		private final int value;
		
		private ResultCode(int aValue)
		{
			value = aValue;
		}
		
		public final int getValue()
		{
			return value;
		}
	}

	/**
	 * Three change kinds at 0x01 to 0x03, one key per kind.
	 */
	public enum ProcessChangeParam implements ByteReader
	{
		startedProcesses(0x01),
		alteredProcesses(0x02),
		stoppedProcesses(0x03);
		
		private final byte code;

		ProcessChangeParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * An int-valued enum read through getValue, with unknown at 0, jpeg at 1 and png at 2.
	 */
	public enum ImageFormat
	{
		unknown(0x0),
		jpeg(0x1),
		png(0x2);
		
		private final int value;
		
		private ImageFormat(int aValue)
		{
			value = aValue;
		}
		
		public final int getValue()
		{
			return value;
		}
	}

	/**
	 * A single key at 0x01, the same as KeyOnlyParam.
	 */
	public enum KeyParam implements ByteReader
	{
		key(0x01);
		
		private final byte code;

		KeyParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
		
	}

	/**
	 * The codes skip 0x02 and 0x03, jumping from Result at 0x01 to Data at 0x04, so a reader must
	 * not assume dense keys.
	 */
	public enum ImageParam implements ByteReader
	{
		Result(0x01),
		Data(0x04),
		Format(0x05),
		Width(0x06),
		Height(0x07);
		
		private final byte code;

		ImageParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * Unlike most key enums, this one starts at 0x00 with AccessControlType and runs densely to
	 * 0x0B.
	 */
	public enum AccessControlParam implements ByteReader
	{
		AccessControlType(0x00),
		FileTransferAccess(0x01),
		RemoteControlAccess(0x02),
		DisableRemoteInput(0x03),
		ChangeDirAllowed(0x04),
		ControlRemoteTV(0x05),
		AllowVPN(0x06),
		AllowPartnerViewDesktop(0x07),
		ShareMyFiles(0x08),
		ShareFilesWithMe(0x09),
		PrintOnMyPrinters(0x0A),
		PrintOnRemotePrinters(0x0B);
		
		private final byte code;

		AccessControlParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}	
	
	/**
	 * WhatAccess is 0x01 here and in AccessParam, but 0x02 means Timeout here and Answer there.
	 */
	public enum AccessRequestParam implements ByteReader
	{
		WhatAccess(0x01),
		Timeout(0x02);
		
		private final byte code;

		AccessRequestParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}	
	
	public enum AccessParam implements ByteReader
	{
		WhatAccess(0x01),
		Answer(0x02),
		DenyReason(0x03);
		
		private final byte code;

		AccessParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}	

	/**
	 * Result is at 0x01 and LogData at 0x04, with no constants for 0x02 or 0x03.
	 */
	public enum LogResultParam implements ByteReader
	{
		Result(0x01),
		LogData(0x04);
	
		private final byte code;

		LogResultParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * The single key is 0x2F rather than the 0x01 that the other single-key enums use.
	 */
	public enum LogDataParam implements ByteReader
	{
		LogData(0x2F);
	
		private final byte code;

		LogDataParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * Result fields take 0x01 to 0x03, then uuid, operation and data take 0x04 to 0x06.
	 */
	public enum ResponseParam implements ByteReader
	{
		result(0x01),
		resultCode(0x02),
		resultDescription(0x03),
		uuid(0x04),
		operation(0x05),
		data(0x06);
	
		private final byte code;
		
		ResponseParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * The same three names as at the end of ResponseParam get different codes here: operation
	 * 0x01, uuid 0x02, data 0x03.
	 */
	public enum OperationParam implements ByteReader
	{
		operation(0x01),
		uuid(0x02),
		data(0x03);
		
		private final byte code;
		
		OperationParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	public enum UrlParam implements ByteReader
	{
		url(0x01);
		
		private final byte code;
		
		private UrlParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * A single key at 0x01 for the cycle time value.
	 */
	public enum CycleTimeParam implements ByteReader
	{
		cycleTime(0x01);
		
		private final byte code;
		
		private CycleTimeParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * The result, resultCode and resultDescription trio at 0x01 to 0x03 recurs in several enums;
	 * here keys follow at 0x04 and uuid at 0x05.
	 */
	public enum KeysResultParam implements ByteReader
	{
		result(0x01),
		resultCode(0x02),
		resultDescription(0x03),
		keys(0x04),
		uuid(0x05);
		
		private final byte code;
		
		KeysResultParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * With no result fields before them, keys and uuid move to 0x01 and 0x02.
	 */
	public enum KeysParam implements ByteReader
	{
		keys(0x01),
		uuid(0x02);
		
		private final byte code;
		
		KeysParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * Has the same codes as ImageResponseParam, with width at 0x07 and height at 0x08, whereas
	 * ImageParam uses 0x06 and 0x07.
	 */
	public enum ImageResultParam implements ByteReader
	{
		result(0x01),
		resultCode(0x02),
		resultDescription(0x03),
		key(0x04),
		format(0x05),
		data(0x06),
		width(0x07),
		height(0x08);
		
		private final byte code;
		
		ImageResultParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

	public enum KeyOnlyParam implements ByteReader
	{
		key(0x01);
		
		private final byte code;
		
		private KeyOnlyParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * Has the same four codes as DataResultParam, with data at 0x04 after the result trio.
	 */
	public enum ResultDataParam implements ByteReader
	{
		result(0x01),
		resultCode(0x02),
		resultDescription(0x03),
		data(0x04);
		
		private final byte code;
		
		private ResultDataParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	public enum DataResultParam implements ByteReader
	{
		result(0x01),
		resultCode(0x02),
		resultDescription(0x03),
		data(0x04);
		
		private final byte code;
		
		private DataResultParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	public enum ImageResponseParam implements ByteReader
	{
		result(0x01),
		resultCode(0x02),
		resultDescription(0x03),
		key(0x04),
		format(0x05),
		data(0x06),
		width(0x07),
		height(0x08);
		
		private final byte code;
		
		private ImageResponseParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * uri is at 0x01 and uuid at 0x02, the same layout as KeyUuidParam with key in place of uri.
	 */
	public enum UriParam implements ByteReader
	{
		uri(0x01),
		uuid(0x02);
		
		private final byte code;
		
		private UriParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * Extends the ResultDataParam layout with uuid at 0x05.
	 */
	public enum DataUuidResultParam implements ByteReader
	{
		result(0x01),
		resultCode(0x02),
		resultDescription(0x03),
		data(0x04),
		uuid(0x05);
		
		private final byte code;
		
		DataUuidResultParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	public enum KeyUuidParam implements ByteReader
	{
		key(0x01),
		uuid(0x02);
		
		private final byte code;
		
		KeyUuidParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * Has the KeysResultParam layout, with a single key at 0x04 and uuid at 0x05.
	 */
	public enum KeyResultParam implements ByteReader
	{
		result(0x01),
		resultCode(0x02),
		resultDescription(0x03),
		key(0x04),
		uuid(0x05);
		
		private final byte code;
		
		KeyResultParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}
	
	/**
	 * Four change kinds, densely at 0x01 to 0x04.
	 */
	public enum AppChangeParam implements ByteReader
	{
		installed(0x01),
		replaced(0x02),
		removed(0x03),
		dataChanged(0x04);
		
		private final byte code;
		
		AppChangeParam(int aValue)
		{
			code = (byte)aValue;
		}
		
		@Override
		public final byte readByte()
		{
			return code;
		}
	}

}
