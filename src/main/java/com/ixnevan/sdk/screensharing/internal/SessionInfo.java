/*
 * Holds the remote partner's identity and capability flags, updated from capability commands and
 * published to observers. processCommand reads fields from a StreamCommand, overwriting a value
 * only when its field is present, passes the input-disabled value to the current session's
 * RemoteSettings, feeds logged-in and screen-locked states into sessionStatus, and derives
 * modernProtocol from the server's major version. At the end of each processCommand call it marks
 * the object changed and notifies observers once.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.Observable;

/**
 * Holds a lot of useful information e.g. userName, OperatingSystem, Capability-informations.
 */
public class SessionInfo extends Observable {

	public String userName = "";
	public int dyngateId = 0;
	public String serverVersion;
	public int operatingSystem = 0;
	public boolean canDragDropFiletransfer = false;
	public boolean canUpdate = false;
	public boolean canDisableInput = false;
	public boolean canCtrlAltDel = false;
	public boolean canRemoteSysinfo = false;
	public boolean canDisableInput2 = false;
	public boolean hasVpn = false;
	public boolean remoteReboot = false;
	public boolean canLockWorkstation = false;
	public boolean remoteRebootSafemode = false;
	public boolean remoteLogoff = false;
	public boolean canTelephoneConference = false;
	public boolean canAudio = false;
	public boolean canVideo = false;
	public boolean canRemoveWallpaper = false;
	public boolean canSingleWindow = false;
	public HelperFuncs.TriState screenResolutionChangeable = HelperFuncs.TriState.Unknown;
	public String devModes = "";

	public CommandContext.ClientCapabilityField.BooleanState userLoggedIn = CommandContext.ClientCapabilityField.BooleanState.UNKNOWN;
	public CommandContext.ClientCapabilityField.BooleanState screenLocked = CommandContext.ClientCapabilityField.BooleanState.UNKNOWN;
	public int disableCad = 0;

	public String accountName = "";
	/**
	 * Account alias of the remote partner; when present it also replaces userName.
	 */
	public String accountAlias = "";

	public boolean autoLock = false;

	/**
	 * These defaults stay in effect until a command carries the matching field: one control mode
	 * available and session recording disabled.
	 */
	public int usedUiControlEvents = 0;
	public int availableControlModes = 1;
	public boolean disableSessionRecord = true;

	public boolean modernProtocol = true;

	public boolean hasNoMouse = false;
	/**
	 * tracks the remote user-logged-in and screen-locked states
	 */
	public SessionStateHolder sessionStatus = new SessionStateHolder();

	/**
	 * Each capability field is applied only when it is present (type, code or scale above 0); absent
	 * fields keep their earlier values, except userName, which is reset on every call.
	 */
	public void processCommand(StreamCommand cmd){
		Logging.info("TV_SessionInfo", "received info");

		EmptyStringParam field;
		EmptyStringParam field2;

		field = cmd.getStringField(CommandContext.ClientCapabilityField.UserName);
		// The user name is the only value reset when its field is absent, to a fixed placeholder;
		// an account alias further down can still replace it.
		if (field.code > 0) {
			userName = field.payload;
		} else {
			userName = "remote user";
		}

		// In meetings the sender's participant ID is stored in the static
		// CommandFlags.destinationParticipantId, so it is shared beyond this object.
		if (SessionManager.getInstance().getCurrentConnectionMode() == ConnectionTypes.SessionType.Meeting) {
			LongField longField = cmd.getLongField(PacketField.SenderParticipantID);
			if (longField.type > 0) {
				CommandFlags.destinationParticipantId = new Participant(longField.value);
			}
		}

		IntField intField = cmd.getIntField(CommandContext.ClientCapabilityField.DyngateID);
		// Int fields use a positive type to mark presence; a missing field keeps the previous
		// value.
		if (intField.type > 0) {
			dyngateId = intField.value;
		}
		intField = cmd.getIntField(CommandContext.ClientCapabilityField.OperatingSystem);
		if (intField.type > 0) {
			operatingSystem = intField.value;
		}

		DisplayOption displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanDragDropFiletransfer);
		// For these flags a positive scale marks the option as present, and its filtered value
		// becomes the capability.
		if (displayOption.scale > 0) {
			canDragDropFiletransfer = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanUpdate);
		if (displayOption.scale > 0) {
			canUpdate = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanDisableInput);
		if (displayOption.scale > 0) {
			canDisableInput = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanCtrlAltDel);
		if (displayOption.scale > 0) {
			canCtrlAltDel = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanRemoteSysinfo);
		if (displayOption.scale > 0) {
			canRemoteSysinfo = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanDisableInput_2);
		if (displayOption.scale > 0) {
			canDisableInput2 = displayOption.filtered;
		}
		intField = cmd.getIntField(CommandContext.ClientCapabilityField.InputDisabled);
		// The input-disabled value is not stored here; it is converted to an InputBlockState and
		// handed to the current session's settings.
		if (intField.type > 0) {
			final int value = intField.value;
			applyInputResponse(value);
		}

		field = cmd.getStringField(CommandContext.ClientCapabilityField.Version);
		if (field.code > 0) {
			serverVersion = field.payload;
		}

		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.Has_VPN);
		if (displayOption.scale > 0) {
			hasVpn = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.Remote_Reboot);
		if (displayOption.scale > 0) {
			remoteReboot = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanLockWorkstation);
		if (displayOption.scale > 0) {
			canLockWorkstation = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.Remote_Reboot_Safemode);
		if (displayOption.scale > 0) {
			remoteRebootSafemode = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.Remote_Logoff);
		if (displayOption.scale > 0) {
			remoteLogoff = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanTelephoneConference);
		if (displayOption.scale > 0) {
			canTelephoneConference = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanAudio);
		if (displayOption.scale > 0) {
			canAudio = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanVideo);
		if (displayOption.scale > 0) {
			canVideo = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanRemoveWallpaper);
		if (displayOption.scale > 0) {
			canRemoveWallpaper = displayOption.filtered;
		}
		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.CanSingleWindow);
		if (displayOption.scale > 0) {
			canSingleWindow = displayOption.filtered;
		}

		intField = cmd.getIntField(CommandContext.ClientCapabilityField.CanChangeScreenResolution);
		if (intField.type > 0) {
			// A raw value of 0 maps to Yes and any other value to No.
			screenResolutionChangeable = (intField.value == 0) ? HelperFuncs.TriState.Yes : HelperFuncs.TriState.No;
		}
		field = cmd.getStringField(CommandContext.ClientCapabilityField.DevModes);
		if (field.code > 0) {
			devModes = field.payload;
		}

		Logging.info("TV_SessionInfo", "Client connection to " + dyngateId + ", server version is " + serverVersion + ", OS=" + operatingSystem);

		// Only TRUE and FALSE reach sessionStatus; any other decoded state is stored in
		// userLoggedIn but leaves the remote state in sessionStatus as it was.
		intField = cmd.getIntField(CommandContext.ClientCapabilityField.UserLoggedIn);
		if (intField.type > 0) {
			userLoggedIn = CommandContext.ClientCapabilityField.BooleanState.fromValue(intField.value);
			switch (userLoggedIn)
			{
				case TRUE:
					sessionStatus.setRemoteState(HelperFuncs.TriState.Yes);
					break;
				case FALSE:
					sessionStatus.setRemoteState(HelperFuncs.TriState.No);
					break;
			}
		}

		// The screen-locked state feeds setLocalState, again only for TRUE or FALSE.
		intField = cmd.getIntField(CommandContext.ClientCapabilityField.ScreenLocked);
		if (intField.type > 0) {
			screenLocked = CommandContext.ClientCapabilityField.BooleanState.fromValue(intField.value);
			switch (screenLocked)
			{
				case TRUE:
					sessionStatus.setLocalState(HelperFuncs.TriState.Yes);
					break;
				case FALSE:
					sessionStatus.setLocalState(HelperFuncs.TriState.No);
					break;
			}
		}

		intField = cmd.getIntField(CommandContext.ClientCapabilityField.DisableCAD);
		if (intField.type > 0) {
			disableCad = intField.value;
		}

		field2 = cmd.getStringField(CommandContext.ClientCapabilityField.AccountName);
		field = cmd.getStringField(CommandContext.ClientCapabilityField.AccountAlias);

		// Name and alias are overwritten together when either field is present, so the missing one
		// takes whatever payload its absent field carries.
		if (field.code > 0 || field2.code > 0) {
			accountName = field2.payload;
			accountAlias = field.payload;
		}

		// A present alias overrides userName, including the placeholder set at the top.
		if (field.code > 0) {
			userName = field.payload;
		}


		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.DisableSessionRecord);
		if (displayOption.scale > 0) {
			disableSessionRecord = displayOption.filtered;
		}

		displayOption = cmd.getDisplayOption(CommandContext.ClientCapabilityField.AutoLock);
		if (displayOption.scale > 0) {
			// Presence of the field alone turns autoLock on; the filtered value instead decides
			// whether the current session hides the remote cursor.
			autoLock = true;
			SessionCallback controller = SessionManager.getCurrentSession();
			if (controller != null) {
				controller.getSettings().setRemoteCursorHidden(displayOption.filtered);
			}
		}

		intField = cmd.getIntField(CommandContext.ClientCapabilityField.UsedUIControlEvents);
		if (intField.type > 0) {
			usedUiControlEvents = intField.value;
		}

		intField = cmd.getIntField(CommandContext.ClientCapabilityField.Available_ControlModes);
		if (intField.type > 0) {
			availableControlModes = intField.value;
		}

		// The major version is the text before the first dot of serverVersion: "12.0.3" gives 12
		// and "7.5" gives 7, while a missing version or an unparsable prefix yields 0.
		int majorVersion = 0;
		String sMajor = "0";
		if (serverVersion != null) {
			String[] versionField = serverVersion.split("\\.");
			if (versionField.length > 0) {
				sMajor = versionField[0];
			} else {
				Logging.error("TV_SessionInfo", "processCommand(): error getting MajorVersion out of String");
			}
			try {
				majorVersion = Integer.parseInt(sMajor);
			} catch (NumberFormatException ex) {
				Logging.error("TV_SessionInfo", "processCommand(): major version could not be parsed");
				majorVersion = 0;
			}
		}

		// Versions below 8 switch modernProtocol off; nothing here sets it back to true, so once
		// cleared it stays false for this object.
		if (majorVersion < 8) {
			modernProtocol = false;
		}

		displayOption =  cmd.getDisplayOption(CommandContext.ClientCapabilityField.HasNoMouse);
		if (displayOption.scale > 0) {
			hasNoMouse = displayOption.filtered;
		}

		// setChanged must come first, since Observable only notifies when the changed flag is set;
		// notifyObservers clears the flag again.
		setChanged();
		notifyObservers();
	}

	/**
	 * Logs and drops the value when there is no current session or it has no settings; the boolean
	 * returned by updateInputBlockState is not used.
	 */
	private void applyInputResponse(int value){
		SessionCallback client = SessionManager.getCurrentSession();
		if (client != null) {
			RemoteSettings settings = client.getSettings();
			if (settings != null) {
				settings.updateInputBlockState(InputBlockState.fromValue(value));
			} else {
				Logging.error("TV_SessionInfo", "InputResponse: RemoteSettings are null");
			}
		} else {
			Logging.error("TV_SessionInfo", "InputResponse: client is null");
		}
	}

	/**
	 * Removes every registered observer, so later processCommand calls notify no one.
	 */
	public void clearObservers(){
		deleteObservers();
	}
}
