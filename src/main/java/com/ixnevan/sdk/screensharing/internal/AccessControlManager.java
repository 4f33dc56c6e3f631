/*
 * Keeps the access rights granted to a remote partner as a profile. A ControlType preset expands
 * into an AccessLevel for every AccessRight. applyMessage and applyRsMessage read a received type,
 * and for Custom also up to seven per-right levels, into a fresh currentAccessControl. They then
 * set the session's input-disabled flag from the RemoteControlAccess level and notify Observable
 * observers. createMessage and createRsMessage do the reverse, writing a settings object's type
 * and the same seven levels into an outgoing message. Each enum carries the integer code used on
 * the wire, and each fromValue that exists falls back to a default constant for unknown codes.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.EnumMap;
import java.util.Map;
import java.util.Observable;

public class AccessControlManager extends Observable
{
  /**
   * A level for every AccessRight plus the preset it came from; controlType stays the preset until
   * setLevel actually changes a level.
   */
  public static class AccessControlSettings
  {
    /**
     * The Undefined start value is always overwritten by the constructor; createMessage and
     * createRsMessage read this field directly.
     */
    private AccessControlManager.ControlType controlType = AccessControlManager.ControlType.ControlType_Undefined;
    /**
     * Every constructor branch, default included, first calls setAllLevels, so every AccessRight
     * has an entry and getLevel never returns null for a non-null right, which the getValue()
     * calls in createMessage depend on.
     */
    private Map<AccessControlManager.AccessRight, AccessControlManager.AccessLevel> permissions = new EnumMap<>(AccessControlManager.AccessRight.class);

    /**
     * Each preset sets one baseline for all rights, then overrides single rights through putLevel,
     * which unlike setLevel leaves controlType unchanged; e.g. ConfirmAll gives AfterConfirmation
     * everywhere except ChangeSides, ShareMyFiles and ShareFilesWithMe, which become Allowed.
     */
    public AccessControlSettings(AccessControlManager.ControlType paramControlType)
    {
      this.controlType = paramControlType;
      // A null argument makes this switch throw NullPointerException; ControlType.fromValue never
      // returns null, so values decoded from messages always reach a branch.
      switch (this.controlType)
      {
      case ControlType_FullAccess:
        setAllLevels(AccessControlManager.AccessLevel.Allowed);
        break;
      case ControlType_ConfirmAll:
        setAllLevels(AccessControlManager.AccessLevel.AfterConfirmation);
        putLevel(AccessControlManager.AccessRight.ChangeSides, AccessControlManager.AccessLevel.Allowed);
        putLevel(AccessControlManager.AccessRight.ShareMyFiles, AccessControlManager.AccessLevel.Allowed);
        putLevel(AccessControlManager.AccessRight.ShareFilesWithMe, AccessControlManager.AccessLevel.Allowed);
        break;
      case ControlType_ViewAndShow:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
        putLevel(AccessControlManager.AccessRight.AllowPartnerViewDesktop, AccessControlManager.AccessLevel.AfterConfirmation);
        break;
      // Presentation: all Denied, then partner view and disabling remote input Allowed, remote
      // control and changing sides only after confirmation.
      case ControlType_Presentation:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
        putLevel(AccessControlManager.AccessRight.RemoteControlAccess, AccessControlManager.AccessLevel.AfterConfirmation);
        putLevel(AccessControlManager.AccessRight.DisableRemoteInput, AccessControlManager.AccessLevel.Allowed);
        putLevel(AccessControlManager.AccessRight.ChangeSides, AccessControlManager.AccessLevel.AfterConfirmation);
        putLevel(AccessControlManager.AccessRight.AllowPartnerViewDesktop, AccessControlManager.AccessLevel.Allowed);
        break;
      case ControlType_FileTransferFullAccess:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
        putLevel(AccessControlManager.AccessRight.FileTransferAccess, AccessControlManager.AccessLevel.Allowed);
        break;
      case ControlType_FileTransferConfirmAll:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
        putLevel(AccessControlManager.AccessRight.FileTransferAccess, AccessControlManager.AccessLevel.AfterConfirmation);
        break;
      case ControlType_VPNFullAccess:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
        putLevel(AccessControlManager.AccessRight.AllowVPN, AccessControlManager.AccessLevel.Allowed);
        break;
      case ControlType_VPNConfirmAll:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
        putLevel(AccessControlManager.AccessRight.AllowVPN, AccessControlManager.AccessLevel.AfterConfirmation);
        break;
      // DenyAccess and Custom produce the same all-Denied map; for Custom the individual levels
      // are filled in afterwards by applyMessage/applyRsMessage via setLevel.
      case ControlType_DenyAccess:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
        break;
      case ControlType_Custom:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
        break;
      // Only ControlType_Undefined reaches here, since every other constant has its own case.
      default:
        setAllLevels(AccessControlManager.AccessLevel.Denied);
      }
    }

    /**
     * Covers AccessRight.Undefined too, so even that entry gets a level.
     */
    private void setAllLevels(AccessControlManager.AccessLevel accessLevel)
    {
      for (AccessControlManager.AccessRight localAccessRight : AccessControlManager.AccessRight.values())
        this.permissions.put(localAccessRight, accessLevel);
    }

    public AccessControlManager.AccessLevel getLevel(AccessControlManager.AccessRight accessRight)
    {
      return this.permissions.get(accessRight);
    }

    // Any explicit change to a single right turns the settings into a custom profile.
    public void setLevel(AccessControlManager.AccessRight accessRight, AccessControlManager.AccessLevel accessLevel) {
      // Setting a right to the level it already has is a no-op, so a preset keeps its controlType
      // when the value does not actually change.
      if (getLevel(accessRight) != accessLevel)
      {
        this.controlType = AccessControlManager.ControlType.ControlType_Custom;
        putLevel(accessRight, accessLevel);
      }
    }

    /**
     * Raw map write without the Custom switch, used while building presets so the chosen
     * controlType survives.
     */
    private void putLevel(AccessControlManager.AccessRight accessRight, AccessControlManager.AccessLevel accessLevel)
    {
      this.permissions.put(accessRight, accessLevel);
    }

    @Override
    public String toString()
    {
      StringBuilder localStringBuilder = new StringBuilder();
      // EnumMap iterates in enum declaration order, so output looks like "Undefined=Allowed
      // FileTransferAccess=Allowed ..." with a trailing space; this is what the log lines print.
      for (Map.Entry localEntry : this.permissions.entrySet())
        localStringBuilder.append(localEntry.getKey() + "=" + localEntry.getValue() + " ");
      return localStringBuilder.toString();
    }
  }

  /**
   * Integer codes 0 and 1; unlike the other enums it has no fromValue lookup.
   */
  public static enum ControlPolicy
  {
    UserChoice(0),
    SessionRestriction(1);

    private final int value;

    private ControlPolicy(int paramInt) { this.value = paramInt; }

    public int getValue()
    {
      return this.value;
    }
  }

  /**
   * getValue codes 0 to 2 are what createMessage and createRsMessage write for each right.
   */
  public static enum AccessLevel
  {
    Allowed(0),
    AfterConfirmation(1),
    Denied(2);

    private final int value;

    private AccessLevel(int paramInt) { this.value = paramInt; }

    public int getValue()
    {
      return this.value;
    }

    /**
     * Linear scan of the three constants; any unknown code, e.g. 7 or -1, yields Denied instead of
     * null.
     */
    public static AccessLevel fromValue(int paramInt)
    {
      for (AccessLevel localAccessLevel : values())
        if (localAccessLevel.getValue() == paramInt)
          return localAccessLevel;
      return Denied;
    }
  }

  /**
   * Undefined uses -1 and the real rights start at 0; only FileTransferAccess,
   * RemoteControlAccess, DisableRemoteInput, ChangeSides, ControlRemoteTV, AllowVPN and
   * AllowPartnerViewDesktop travel in messages here.
   */
  public static enum AccessRight
  {
    Undefined(-1),
    FileTransferAccess(0),
    RemoteControlAccess(1),
    DisableRemoteInput(2),
    ChangeSides(3),
    ControlRemoteTV(4),
    AllowVPN(5),
    AllowPartnerViewDesktop(6),
    AllowPresenterHandOver(7),
    ShareMyFiles(8),
    ShareFilesWithMe(9),
    ChangeDirAskNetworkOnly(10),
    PrintOnRemotePrinter(11),
    PrintOnMyPrinter(12);

    private final int value;

    private AccessRight(int paramInt) { this.value = paramInt; }

    public int getValue()
    {
      return this.value;
    }

    /**
     * Unknown codes map to Undefined rather than null.
     */
    public static AccessRight fromValue(int paramInt)
    {
      for (AccessRight localAccessRight : values())
        if (localAccessRight.getValue() == paramInt)
          return localAccessRight;
      return Undefined;
    }
  }

  /**
   * Codes do not follow the switch order: Custom is 3, Undefined is 9 and DenyAccess is 10, so
   * always convert with getValue/fromValue, never ordinal().
   */
  public static enum ControlType
  {
    ControlType_FullAccess(0),
    ControlType_ConfirmAll(1),
    ControlType_ViewAndShow(2),
    ControlType_Custom(3),
    ControlType_Presentation(4),
    ControlType_FileTransferFullAccess(5),
    ControlType_FileTransferConfirmAll(6),
    ControlType_VPNFullAccess(7),
    ControlType_VPNConfirmAll(8),
    ControlType_Undefined(9),
    ControlType_DenyAccess(10);

    private final int value;

    private ControlType(int paramInt) { this.value = paramInt; }

    public int getValue()
    {
      return this.value;
    }

    /**
     * An unknown code yields ControlType_Undefined, which the settings constructor turns into an
     * all-Denied map.
     */
    public static ControlType fromValue(int paramInt)
    {
      for (ControlType localControlType : values())
        if (localControlType.getValue() == paramInt)
          return localControlType;
      return ControlType_Undefined;
    }
  }

  /**
   * Replaced with a new object on every accepted message rather than mutated, so code holding an
   * old reference must re-read this field after being notified.
   */
  public AccessControlSettings currentAccessControl = new AccessControlSettings(ControlType.ControlType_FullAccess);
  /**
   * The reference is final but the object is not: setLevel on it changes levels and flips its type
   * to Custom.
   */
  public final AccessControlSettings defaultAccessControl = new AccessControlSettings(ControlType.ControlType_FullAccess);

  /**
   * Nothing happens, not even a notification, unless the AccessControlType field has a positive
   * type.
   */
  public void applyMessage(StreamCommand paramStreamCommand)
  {
    IntField localIntField = paramStreamCommand.getIntField(CommandContext.AccessControlField.AccessControlType);
    if (localIntField.type > 0)
    {
      ControlType localControlType = ControlType.fromValue(localIntField.value);
      this.currentAccessControl = new AccessControlSettings(localControlType);
      // Only the seven transmitted rights are overlaid on the all-Denied Custom baseline; a
      // missing field, or rights such as ShareMyFiles that are never sent, stay Denied. The
      // ChangeDirAllowed field feeds ChangeSides.
      if (localControlType == ControlType.ControlType_Custom)
      {
        localIntField = paramStreamCommand.getIntField(CommandContext.AccessControlField.FileTransferAccess);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.FileTransferAccess, AccessLevel.fromValue(localIntField.value));
        localIntField = paramStreamCommand.getIntField(CommandContext.AccessControlField.RemoteControlAccess);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.RemoteControlAccess, AccessLevel.fromValue(localIntField.value));
        localIntField = paramStreamCommand.getIntField(CommandContext.AccessControlField.ChangeDirAllowed);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.ChangeSides, AccessLevel.fromValue(localIntField.value));
        localIntField = paramStreamCommand.getIntField(CommandContext.AccessControlField.DisableRemoteInput);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.DisableRemoteInput, AccessLevel.fromValue(localIntField.value));
        localIntField = paramStreamCommand.getIntField(CommandContext.AccessControlField.ControlRemoteTV);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.ControlRemoteTV, AccessLevel.fromValue(localIntField.value));
        localIntField = paramStreamCommand.getIntField(CommandContext.AccessControlField.AllowVPN);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.AllowVPN, AccessLevel.fromValue(localIntField.value));
        localIntField = paramStreamCommand.getIntField(CommandContext.AccessControlField.AllowPartnerViewDesktop);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.AllowPartnerViewDesktop, AccessLevel.fromValue(localIntField.value));
      }
      // Only an exact Allowed counts: AfterConfirmation or Denied for RemoteControlAccess both
      // lead to setInputDisabled(true), e.g. ConfirmAll disables input while FullAccess enables
      // it.
      boolean remoteControlAllowed = this.currentAccessControl.getLevel(AccessRight.RemoteControlAccess) == AccessLevel.Allowed;
      // Without a current session or its settings the input flag is skipped, but observers are
      // still notified and the change is logged.
      SessionCallback controllerScreensharing = SessionManager.getCurrentSession();
      if (controllerScreensharing != null) {
        RemoteSettings settings = controllerScreensharing.getSettings();
        if (settings != null) {
          settings.setInputDisabled(!remoteControlAllowed);
        }
      }
      // Observable ignores notifyObservers unless setChanged was called first, so this order is
      // required.
      setChanged();
      notifyObservers();
      Logging.info("AccessControl", "received_AccessControl " + this.currentAccessControl.toString());
    }
  }

  /**
   * Same steps as applyMessage, but keys come from RSCommandType.AccessControlParam; keep both
   * methods in step when adding rights.
   */
  public void applyRsMessage(RemoteSupportMessage remoteSupportMessage)
  {
    IntField localIntField = remoteSupportMessage.getIntField(RSCommandType.AccessControlParam.AccessControlType);
    if (localIntField.type > 0)
    {
      ControlType localControlType = ControlType.fromValue(localIntField.value);
      this.currentAccessControl = new AccessControlSettings(localControlType);
      if (localControlType == ControlType.ControlType_Custom)
      {
        localIntField = remoteSupportMessage.getIntField(RSCommandType.AccessControlParam.FileTransferAccess);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.FileTransferAccess, AccessLevel.fromValue(localIntField.value));
        localIntField = remoteSupportMessage.getIntField(RSCommandType.AccessControlParam.RemoteControlAccess);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.RemoteControlAccess, AccessLevel.fromValue(localIntField.value));
        localIntField = remoteSupportMessage.getIntField(RSCommandType.AccessControlParam.ChangeDirAllowed);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.ChangeSides, AccessLevel.fromValue(localIntField.value));
        localIntField = remoteSupportMessage.getIntField(RSCommandType.AccessControlParam.DisableRemoteInput);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.DisableRemoteInput, AccessLevel.fromValue(localIntField.value));
        localIntField = remoteSupportMessage.getIntField(RSCommandType.AccessControlParam.ControlRemoteTV);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.ControlRemoteTV, AccessLevel.fromValue(localIntField.value));
        localIntField = remoteSupportMessage.getIntField(RSCommandType.AccessControlParam.AllowVPN);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.AllowVPN, AccessLevel.fromValue(localIntField.value));
        localIntField = remoteSupportMessage.getIntField(RSCommandType.AccessControlParam.AllowPartnerViewDesktop);
        if (localIntField.type > 0)
          this.currentAccessControl.setLevel(AccessRight.AllowPartnerViewDesktop, AccessLevel.fromValue(localIntField.value));
      }
      boolean remoteControlAllowed = this.currentAccessControl.getLevel(AccessRight.RemoteControlAccess) == AccessLevel.Allowed;
      SessionCallback controllerScreensharing = SessionManager.getCurrentSession();
      if (controllerScreensharing != null) {
        RemoteSettings settings = controllerScreensharing.getSettings();
        if (settings != null) {
          settings.setInputDisabled(!remoteControlAllowed);
        }
      }
      setChanged();
      notifyObservers();
      Logging.info("AccessControl", "received_AccessControl " + this.currentAccessControl.toString());
    }
  }

  /**
   * Always writes the type plus all seven levels, whatever the type; a receiver running
   * applyMessage reads the levels only when the type is Custom and otherwise rebuilds them from
   * the preset. E.g. Presentation sends type 4, RemoteControlAccess 1 and DisableRemoteInput 0.
   */
  public StreamCommand createMessage(AccessControlSettings accessControlSettings)
  {
    StreamCommand localStreamCommand = new StreamCommand(CommandContext.TVCmdSendAccessControl, CommandFlags.destinationParticipantId);
    localStreamCommand.put(CommandContext.AccessControlField.AccessControlType, accessControlSettings.controlType.getValue());
    localStreamCommand.put(CommandContext.AccessControlField.FileTransferAccess, accessControlSettings.getLevel(AccessRight.FileTransferAccess).getValue());
    localStreamCommand.put(CommandContext.AccessControlField.RemoteControlAccess, accessControlSettings.getLevel(AccessRight.RemoteControlAccess).getValue());
    localStreamCommand.put(CommandContext.AccessControlField.DisableRemoteInput, accessControlSettings.getLevel(AccessRight.DisableRemoteInput).getValue());
    // ChangeSides goes out under the ChangeDirAllowed key, matching how applyMessage reads it
    // back.
    localStreamCommand.put(CommandContext.AccessControlField.ChangeDirAllowed, accessControlSettings.getLevel(AccessRight.ChangeSides).getValue());
    localStreamCommand.put(CommandContext.AccessControlField.ControlRemoteTV, accessControlSettings.getLevel(AccessRight.ControlRemoteTV).getValue());
    localStreamCommand.put(CommandContext.AccessControlField.AllowVPN, accessControlSettings.getLevel(AccessRight.AllowVPN).getValue());
    localStreamCommand.put(CommandContext.AccessControlField.AllowPartnerViewDesktop, accessControlSettings.getLevel(AccessRight.AllowPartnerViewDesktop).getValue());
    return localStreamCommand;
  }

  /**
   * Remote-support counterpart of createMessage, with the same type-then-seven-levels layout and
   * the same ChangeSides to ChangeDirAllowed mapping.
   */
  public RemoteSupportMessage createRsMessage(AccessControlSettings accessControlSettings)
  {
    RemoteSupportMessage remoteSupportMessage = new RemoteSupportMessage(RSCommandType.RSCmdSendAccessControls);
    remoteSupportMessage.put(RSCommandType.AccessControlParam.AccessControlType, accessControlSettings.controlType.getValue());
    remoteSupportMessage.put(RSCommandType.AccessControlParam.FileTransferAccess, accessControlSettings.getLevel(AccessRight.FileTransferAccess).getValue());
    remoteSupportMessage.put(RSCommandType.AccessControlParam.RemoteControlAccess, accessControlSettings.getLevel(AccessRight.RemoteControlAccess).getValue());
    remoteSupportMessage.put(RSCommandType.AccessControlParam.DisableRemoteInput, accessControlSettings.getLevel(AccessRight.DisableRemoteInput).getValue());
    remoteSupportMessage.put(RSCommandType.AccessControlParam.ChangeDirAllowed, accessControlSettings.getLevel(AccessRight.ChangeSides).getValue());
    remoteSupportMessage.put(RSCommandType.AccessControlParam.ControlRemoteTV, accessControlSettings.getLevel(AccessRight.ControlRemoteTV).getValue());
    remoteSupportMessage.put(RSCommandType.AccessControlParam.AllowVPN, accessControlSettings.getLevel(AccessRight.AllowVPN).getValue());
    remoteSupportMessage.put(RSCommandType.AccessControlParam.AllowPartnerViewDesktop, accessControlSettings.getLevel(AccessRight.AllowPartnerViewDesktop).getValue());
    return remoteSupportMessage;
  }

  /**
   * Removes every registered observer, so later received messages notify nobody until new
   * observers are added.
   */
  public void clearObservers() {
    deleteObservers();
  }
}
