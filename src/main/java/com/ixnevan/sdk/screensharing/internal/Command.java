/*
 * Defines the session command codes 1 to 30 as bytes, plus nested key enums whose constants hand
 * out their own byte code through ByteReader.readByte. fromCode turns a received byte back into a
 * Command. It uses a table indexed by code, which the static initializer fills once after all
 * constants exist.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum Command {

  IncomingConnection(1),

  ConnectTo(2),

  ChangeMode(3),

  Terminate(4),

  ServerThreadInfo(5),

  SingleWindow(6),

  DisplaySettings(7),

  VPN(8),

  DirectionChange(9),

  BuddyName(10),

  DisableClientInput(11),

  ConnectionInfo(12),

  Statistics(13),

  WindowsSessionInfo(14),

  RemoteControlAccess(15),

  ReconnectMessage(16),

  ParticipantManagerSync(17),

  MeetingLoginState(18),

  RouterAuthentication(19),

  MeetingLicenseLimitReached(20),

  ConferenceInfo(21),

  BandwidthReport(22),

  TVConsole(23),

  BackmonitorControl(24),

  BackmonitorUpdate(25),

  Print(26),

  AutoLockWorkstation(27),

  PM_CommandAccessControlSettings(28),

  FileTransferAccess(29),

  RecordingState(30);

  /**
   * Each key enum stores its number as a byte and returns it from readByte, so a key can be passed
   * anywhere a ByteReader is accepted.
   */
  public enum SessionInfoKey implements ByteReader {
    AccountID(1),

    CompanyID(2),

    SessionType(3),

    ParticipantSessionGuid(4),

    CurrentUsername(5),

    BuddyID(6),

    PartnerBuddyName(7),

    PartnerAccountID(8),

    ParentGroupID(9);

    private final byte code;

    private SessionInfoKey(int index) {
      this.code = (byte) index;
    }

    @Override
    public final byte readByte() {
      return code;
    }
  }

  public enum ViewMode implements ByteReader {
    Show(1),

    Participant(2);

    private final byte code;

    private ViewMode(int index) {
      this.code = (byte) index;
    }

    @Override
    public final byte readByte() {
      return code;
    }
  }

  public enum StatisticsKey implements ByteReader {
    Statistics_Key(1),
    IntVal(2),
    StringVal(3),
    SendInfo(4);

    private final byte code;

    private StatisticsKey(int index) {
      this.code = (byte) index;
    }

    @Override
    public final byte readByte() {
      return code;
    }
  }

  /**
   * These keys share names with ConnectParamKey but carry different codes; for example
   * RemoteLicense is 4 here and 6 there.
   */
  public enum ConnectionStatKey implements ByteReader {
    BytesSent(1),

    BytesReceived(2),

    ConnectionProtocol(3),

    RemoteLicense(4),

    LocalLicense(5),

    IsDirectLANConnection(6),

    TimeOutSecs(7),

    LocalGUID(8),

    RemoteGUID(9),

    UsedLicense(10),

    ConnectedToLANIp(11);

    private final byte code;

    private ConnectionStatKey(int index) {
      this.code = (byte) index;
    }

    @Override
    public final byte readByte() {
      return code;
    }
  }

  /**
   * Codes are not contiguous, since 3 and 5 are skipped. From SingleWindow on, the ordinal differs
   * from the code: SingleWindow has ordinal 2 and code 4.
   */
  public enum ConnectParamKey implements ByteReader {
    PartnerID(1),

    ConnectionMode(2),

    SingleWindow(4),

    RemoteLicense(6),

    LocalLicense(7),

    IsDirectLANConnection(8),

    TimeOutSecs(9),

    AllowToInteract(10),

    LocalGUID(11),

    RemoteGUID(12),

    DynamicPasswordUsed(13),

    CanMeetingCommands(14),

    OwnParticipantName(15),

    MeetingID(16),

    MeetingPassword(17),

    UsedLicense(18),

    MeetingLicenseFeatures(19),

    RemoteOSType(20),

    IsSendFileRecipient(21);

    private final byte code;

    private ConnectParamKey(int index) {
      this.code = (byte) index;
    }

    @Override
    public final byte readByte() {
      return code;
    }
  }

  public enum LoginParamKey implements ByteReader {

    PartnerID(1),

    SmartAccess(2),

    AccountID(3),

    PartnerBuddyID(4),

    PasswordHash(5),

    AccountSessionID(6),

    Alias(7),

    PrivateKey(8),

    MeetingID(9),

    MeetingPassword(10),

    LicenseType(11),

    TimeoutSecs(12),

    NetworkDenyReason(13),

    MeetingLoginUsed(14),

    LoginToken(15),

    MeetingLicenseFeatures(16),

    StartAsVideoChat(17),

    InstantSupportSessionID(18),

    InstantSupportFlags(19),

    InstantSupportPwdVerifier(20),

    InstantSupportSalt(21),

    ConnectionWarningAuthTypes(22),

    PartnerLanIP(23),

    ;

    private final byte code;

    private LoginParamKey(int index) {
      this.code = (byte) index;
    }

    @Override
    public final byte readByte() {
      return code;
    }
  }

  private final byte code;

  private Command(int code) {
    // The byte cast keeps the low 8 bits; every code here is at most 30, so each stays positive.
    this.code = (byte) code;
  }

  public final byte getCode() {
    return code;
  }

  /**
   * Static fields of an enum are set after its constants, so RecordingState already exists here.
   * RecordingState must remain the highest code, or the table below would be too short and the
   * static fill would throw ArrayIndexOutOfBoundsException.
   */
  static final int              MAX_CODE = RecordingState.getCode();

  /**
   * Slot 0 is never filled, because no constant has code 0, so fromCode returns null for a zero
   * byte.
   */
  private static final Command[] BY_CODE  = new Command[MAX_CODE + 1];

  static {
    for (Command c : values()) {
      BY_CODE[c.getCode()] = c;
    }
  }

  // the code byte is treated as unsigned
  public static Command fromCode(byte n) {
    // For example the byte -1 becomes 255, which fails the range check and yields null instead of
    // a negative index.
    int s = n & 0xFF;
    return (s > MAX_CODE) ? null : Command.BY_CODE[s];
  }
}
