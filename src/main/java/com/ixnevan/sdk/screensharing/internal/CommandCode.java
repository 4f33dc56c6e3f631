/*
 * Maps the account protocol's command codes, and the byte keys of several message parameter sets,
 * to enum constants. Each constant keeps its code cast to a byte. CommandCode and MessageField
 * each fill a 256-entry table in a static initializer, so their fromCode resolves any byte and
 * falls back to AccountCmdEmpty or Undefined for codes without a constant. The nested enums that
 * implement ByteReader expose their key through readByte. InstantSupportFilter and
 * InstantSupportField hold plain ints instead, the latter as single-bit flags that are OR-ed into
 * one mask.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Codes are declared in rising order from 0x00 to 0x8E with one gap: 0x0F has no constant, so
 * fromCode((byte)0x0F) returns AccountCmdEmpty.
 */
public enum CommandCode
{
    /**
     * Code 0x00 is also the fallback for unassigned codes, so fromCode gives the same result for a
     * real 0x00 and for an unknown byte.
     */
    AccountCmdEmpty(0x00),
    AccountResponse(0x01),
    AccountCreate(0x02),

    AccountDelete(0x03),
    AccountLogin(0x04),
    AccountLogout(0x05),
    AccountAddBuddy(0x06),
    AccountDeleteBuddy(0x07),
    AccountListBuddies(0x08),
    AccountUpdateBuddyState(0x09),
    AccountAddGroup(0x0A),
    AccountMoveBuddy(0x0B),
    AccountRenameGroup(0x0C),
    AccountRenameBuddy(0x0D),
    AccountDeleteGroup(0x0E),

    AccountChange(0x10),
    AccountChangePassword(0x11),
    AccountRequestListBuddies(0x12),
    AccountClearList(0x13),

    AccountLoginResponse(0x14),
    AccountAddBuddyResponse(0x15),
    AccountAddGroupResponse(0x16),
    AccountValidate(0x17),
    AccountInstantMessage(0x18),
    AccountChangeBuddyProperties(0x19),
    MasterRequestConnect(0x1A),
    GatewayStatus(0x1B),
    EndRoutingSession(0x1C),
    AccountRequestPasswordChange(0x1D),
    AccountActivateLicense(0x1E),
    MessageToClient(0x1F),
    ChangeTeamViewerProperties(0x20),
    AccountChangeOnlineState(0x21),
    ErrorMessageRouteCmd(0x22),
    PingRouter(0x23),
    PhoneConference(0x24),
    StatisticCommand(0x25),
    MessageLayerCommand(0x26),
    TVConnectionRequest(0x27),
    TVMConnectionRequest(0x28),
    TVMRequestBuddyList(0x29),
    TVCountBuddies(0x2A),
    TVMAddBuddy(0x2B),
    TVMAddGroup(0x2C),
    TVMRemoveBuddy(0x2D),
    TVMRenameBuddy(0x2E),
    TVMChangePassword(0x2F),
    TVChangePassword(0x30),
    Master_LoginTSUser(0x31),
    Master_TSUser_Response(0x32),
    Master_LogoutTSUser(0x33),
    Master_SyncTSUser(0x34),
    AccountRevalidate(0x35),
    AddAccountToMachineBlacklist(0x36),
    RemoveAccountFromMachineBlacklist(0x37),
    TemporaryPartnerForAccount(0x38),
    TemporaryPartnerForAccountResponse(0x39),
    TemporaryPartnerForAccountChangeDisplayName(0x3A),
    AccountRequestUsername(0x3B),
    SendMCommandToMaster(0x3C),
    SendMCommandToMaster_Response(0x3D),

    UpdateCommand(0x3E),
    ChangeRouterState(0x3F),
    ListMeeting(0x40),
    RegisterMeeting(0x41),
    UpdateMeeting(0x42),
    ChangeRouterStateResponse(0x43),
    EndMeeting(0x44),
    AccountUpdateExpandedGroups(0x45),
    AccountChangeGroupProperties(0x46),
    QuickJoinRequest(0x47),
    QuickJoinParticipantRequest(0x48),
    QuickJoinResponse(0x49),
    SyncClientsCKA(0x4A),
    ApiTokenValidateRequest(0x4B),
    ApiTokenValidateResponse(0x4C),
    AccountNotification(0x4D),
    AccountNotificationResponse(0x4E),
    AccountNotificationRemove(0x4F),
    AccountNotificationUnsubscribe(0x50),
    MachineAccountBlacklist(0x51),
    AccountSessionIdNotFound(0x52),
    AccountShareGroup(0x53),
    AccountUnshareGroup(0x54),
    AccountListSharedGroupMembers(0x55),
    AccountGroupShared(0x56),
    AccountSharedGroupPermissionChange(0x57),
    CreateCompany(0x58),
    CreateCompanyAccount(0x59),
    ChangeAccountCompanyRights(0x5A),
    TVConsole_LogSession_Request2(0x5B),
    ChangeCompanyAccountActiveState(0x5C),
    AccountSetGroupKey(0x5D),
    AccountRequestPublicKey(0x5E),
    RequestJoinCompany(0x5F),
    AccountSetInitialPassword(0x60),
    AccountSetToken(0x61),
    AccountDeleteToken(0x62),
    AccountRemoteLogout(0x63),
    AccountRequestSalt(0x64),
    AccountRequestCompanyAccounts(0x65),
    AccountUpgrade(0x66),
    UpgradeBuddy(0x67),
    UpgradeGroup(0x68),
    UpgradeFinished(0x69),
    NewLogin(0x6A),
    GetAccountKeyFromShelter(0x6B),
    CompanyRequestPublicKey(0x6C),
    CompanyAccountRequestSecretKey(0x6D),
    ChangeCompanyDataRequest(0x6E),
    AccountAddSharedBuddy (0x6F),
    AccountAddSharedGroup(0x70),
    CompanyRequestSecretKey(0x71),
    LoginTokenListRequest(0x72),
    RemoveAccountFromCompanyRequest(0x73),
    ChangeConnectionAccess(0x74),
    CancelJoinCompany(0x75),
    CompanyManageLicense(0x76),
    ListCommonSharedGroups(0x77),
    ListSharedGroupsByAccountID(0x78),
    ChangeAccountOnlineNotifyEvents(0x79),
    AccountListGroups(0x7A),
    CompanySetToken(0x7B),
    CompanyDeleteToken(0x7C),
    CompanyLogin(0x7D),
    CompanyLoginResponse(0x7E),
    CompanyCommand(0x7F),
    CompanyRequestMemberPublicKeys(0x80),
    CreateInstantSupport(0x81),
    CreateInstantSupportResponse(0x82),
    AccountListGroupsResponse(0x83),
    QueryInstantSupport(0x84),
    QueryInstantSupportResponse(0x85),
    ModifyInstantSupport(0x86),
    LinkLicenseWithAccount(0x87),
    StartTrialLicense(0x88),
    AccountLicenseChanged(0x89),
    ListInstantSupports(0x8A),
    ListInstantSupportsResponse(0x8B),
    InstantSupportCreated(0x8C),
    InstantSupportModified(0x8D),
    InstantSupportDeleted(0x8E),
    ;

    private final byte _code;

    CommandCode(int code) {
        // The cast keeps the low 8 bits, and values above 0x7F become negative Java bytes. For
        // example, CompanyRequestMemberPublicKeys at 0x80 is stored as -128, which is why every
        // lookup masks with 0xFF.
        _code = (byte)code;
    }

    public byte getCode() {
        return _code;
    }

    // codes without a constant resolve to AccountCmdEmpty
    private static final CommandCode[] commandsByCode;
    static {
        // Pre-filling every slot with the fallback makes fromCode total: each of the 256 possible
        // bytes maps to a constant, never to null.
        commandsByCode = new CommandCode[256];
        for (int i = 0; i < 256; i++) {
            commandsByCode[i] = AccountCmdEmpty;
        }
        // Runs after the fill, so real constants overwrite the fallback in their own slots. A
        // later constant with a code already used would replace the earlier one.
        for (CommandCode cmd : CommandCode.values()) {
            // Masking maps the signed byte to 0..255, so 0x80 lands at index 128 rather than
            // failing on -128.
            commandsByCode[cmd.getCode() & 0xFF] = cmd;
        }
    }
    /**
     * Constant-time reverse lookup. For example, fromCode((byte)0x04) returns AccountLogin and
     * fromCode((byte)0xFF) returns AccountCmdEmpty.
     */
    public static CommandCode fromCode(byte code)
    {
        return commandsByCode[code & 0xFF];
    }

    /**
     * Keys for fields inside account messages. Codes 0x00 to 0x71 and 200 to 212 are assigned
     * here; bytes in the gap resolve to Undefined through fromCode.
     */
    public static enum MessageField implements ByteReader
    {
        Undefined(0x00),
        ResponseToCommandNr(0x01),
        Status(0x02),
        MessageNumber(0x03),
        Login(0x04),
        Password(0x05),
        AccountID(0x06),
        BuddyDyngateID(0x07),
        BuddyLogin(0x08),
        Alias(0x09),
        GroupName(0x0A),
        ResponseString1(0x0B),
        ResponseString2(0x0C),
        ResponseString3(0x0D),
        MessageText(0x0E),
        UpdateBuddyList(0x0F),
        AccountDyngateID(0x10),
        GroupID(0x11),
        BuddyID(0x12),
        Buddy(0x13),
        Group(0x14),
        Machine(0x15),
        SessionID(0x16),
        Email(0x17),
        BuddyAccountID(0x18),
        BuddyState(0x19),
        BuddySessionID(0x1A),
        SmartAccessRightsOutgoing(0x1B),
        SmartAccessRightsIncoming(0x1C),
        Token(0x1D),
        LicenseTypeForAccount(0x1E),
        LicenseExpiresAt(0x1F),
        LicenseNoToActivate(0x20),
        DisplayName(0x21),
        Version(0x22),
        BuddyPassword(0x23),
        Note(0x24),
        AccountBlacklist(0x25),
        AccountOptions(0x26),
        AccountOnlineState(0x27),
        SupportedFeatures(0x28),
        AddLoginToBlacklist(0x29),
        RemoveLoginFromBlacklist(0x2A),
        SessionKey(0x2B),
        CountBuddies(0x2C),
        ClientType(0x2D),
        NewsletterSubscription(0x2E),
        SupportsExtendedValidation(0x2F),
        V6LicenseTypeForAccount(0x30),
        V6AddOnChannelsForAccount(0x31),
        HadConnection(0x32),
        ClearMachineBlacklist(0x33),
        AccountType(0x34),
        TemporaryPartnerForAccountID(0x35),
        Language(0x36),
        IsSixMonthLicense(0x37),
        ListMeetingData(0x38),
        RemoteResolution(0x39),
        ScalingMode(0x3A),
        ScalingFactor(0x3B),
        Fullscreen(0x3C),
        Quality(0x3D),
        Monitor(0x3E),
        Authentification(0x3F),
        RemoteInput(0x40),
        GroupExpanded(0x41),
        ExpandedGroupsVector(0x42),
        CollapsedGroupsVector(0x43),
        RemoteResolution_X(0x44),
        RemoteResolution_Y(0x45),
        SelectedMonitor(0x46),
        AccountCreatedFrom(0x47),

        NotificationList(0x48),
        NewNotificationsMessage(0x49),
        AccountParam_SelectNewBuddy(0x4A),
        SharedAccountIDs(0x4B),
        SharedAccountPermissions(0x4C),
        SharedAccountVerified(0x4D),
        SharedAccountNames(0x4E),

        IsSharedGroup(0x4F),
        GroupIsOwned(0x50),

        SharedFields(0x51),
        GroupOwnerName(0x52),
        CompanyName(0x53),
        CompanyRights(0x54),

        CompanyAccountLoginName(0x55),
        CompanyAccountActiveState(0x56),

        AddToAccountBlacklist(0x57),
        AccountVersion(0x58),

        GroupKey(0x59),
        SecretKey(0x5A),
        PublicKey(0x5B),
        SharedGroupKeys(0x5C),

        SessionSecret(0x5D),
        UpdateSharedBuddyList(0x5E),

        CompanyId(0x5F),
        ShelteredKey(0x60),
        Salt(0x61),
        PasswordToken(0x62),
        PasswordVerifier(0x63),
        TokenID(0x64),
        TokenSecret(0x65),
        BuddyUpgraded(0x66),
        ConnectionAccess(0x67),
        AccountFeatures(0x68),

        CompanyAdminList(0x69),
        EmailIsValidated(0x6A),
        JoinCompanyState(0x6B),
        UnvalidatedEmail(0x6C),
        CompanySessionID(0x6D),
        AccountCreatedFromOS(0x6E),
        GroupOwner(0x6F),
        GroupOwnerCompany(0x70),
        SupportedFeatures2(0x71),

        /**
         * From 200 upward the codes exceed 127, so their stored bytes are negative and depend on
         * the 0xFF mask when the table is built and read.
         */
        LoginChallenge(200),
        LoginStep(201),
        LoginAccountFeatures(202),
        CompanyTrialUntil(203),
        LicenseFeatures(204),
        LicenseVersion(205),
        RecognitionFeatureIP(206),
        LicenseDisplayName(207),
        LoginLightOnlineEvents(208),
        MonitoringLicenseSlots(209),
        MonitoringActiveSlots(210),
        MonitoringTrialUntil(211),
        TFA_Code(212),

        /**
         * Takes its code from PacketField.CommandNumber rather than a literal. Because it is
         * declared last, it overwrites any earlier MessageField that has the same byte in
         * valuesByCode.
         */
        BCmdCommandNumber(PacketField.CommandNumber.readByte()),
        ;
        private final byte _code;

        MessageField(int code) {
            _code = (byte)code;
        }

        @Override
        public byte readByte() {
            return _code;
        }

        // codes without a constant resolve to Undefined
        private static final MessageField[] valuesByCode;
        static {
            // Every slot starts as Undefined, so lookups of unassigned bytes never return null.
            valuesByCode = new MessageField[256];
            for (int i = 0; i < 256; i++) {
                valuesByCode[i] = Undefined;
            }
            for (MessageField field : MessageField.values()) {
                // Uses the same 0xFF mask as CommandCode. For example, TFA_Code is 212, stored as
                // byte -44, and is placed at index 212.
                valuesByCode[field.readByte() & 0xFF] = field;
            }
        }
        /**
         * Never returns null. Any byte without its own constant yields Undefined.
         */
        public static MessageField fromCode(byte code)
        {
            return valuesByCode[code & 0xFF];
        }
    }

    /**
     * Keys for account key messages. AccountID and PublicKey use 0xC8 and 0xC9, so their stored
     * bytes are -56 and -55.
     */
    public enum AccountKeyField implements ByteReader
    {
        Unknown(0x00),
        AccountID(0xC8),
        PublicKey(0xC9)
        ;

        private static Map<Integer, AccountKeyField> codeMap = new HashMap<Integer, AccountKeyField>();
        static {
            for (AccountKeyField f : codeMap.values()) {
                codeMap.put((int)f.readByte(), f);
            }
        }

        private final byte _code;

        AccountKeyField(int code) {
            _code = (byte)code;
        }

        /**
         * Returns the signed byte, so 0xC8 comes back as -56. Callers that compare it with an int
         * code have to mask with 0xFF first.
         */
        @Override
        public byte readByte() {
            return _code;
        }
    }

    /**
     * Token handling keys. KeepToken is 0xC8 and is stored as -56, next to Unknown at 0x00.
     */
    public static enum TokenHandling implements ByteReader
    {
        Unknown(0x00),
        KeepToken(0xC8),

        ;

        private static Map<Integer, TokenHandling> codeMap = new HashMap<Integer, TokenHandling>();
        static {
            for (TokenHandling f : codeMap.values()) {
                codeMap.put((int)f.readByte(), f);
            }
        }

        private final byte _code;

        TokenHandling(int code) {
            _code = (byte)code;
        }

        @Override
        public byte readByte() {
            return _code;
        }
    }

    /**
     * Attribute keys for instant support records, numbered one after another from 0xC8 to 0xE6 (31
     * constants). All of them have the high bit set, so every stored byte is negative.
     */
    public static enum InstantSupportAttribute implements ByteReader
    {
        InstantSupportID(0xC8),
        Password(0xC9),
        GroupID(0xCA),
        WaitingMessage(0xCB),
        EndCustomerName(0xCC),
        EndCustomerEmail(0xCD),
        Description(0xCE),
        CustomAPI(0xCF),
        Custom1(0xD0),
        Custom2(0xD1),
        Custom3(0xD2),
        Custom4(0xD3),
        Custom5(0xD4),
        Custom6(0xD5),
        Custom7(0xD6),
        Custom8(0xD7),
        Custom9(0xD8),
        Custom10(0xD9),
        AssignedAccountID(0xDA),
        ClientIDSupporter(0xDB),
        ClientIDCustomer(0xDC),
        PasswordVerifier(0xDD),
        Salt(0xDE),
        State(0xDF),
        CreatedAt(0xE0),
        ValidUntil(0xE1),
        AssignedAt(0xE2),
        ClosedAt(0xE3),
        CreatorAccountID(0xE4),
        CreatorCompanyID(0xE5),
        EncryptedPassword(0xE6),
        ;

        private final byte _code;

        InstantSupportAttribute(int code) {
            _code = (byte)code;
        }

        /**
         * Returns the key for writing an attribute. Unlike MessageField, this enum has no fromCode
         * table, so reading a key back to a constant needs its own lookup.
         */
        @Override
        public byte readByte() {
            return _code;
        }
    }

    /**
     * Parameter keys of a list-instant-supports request, 0xC8 to 0xCC, covering filter, fields,
     * offset, maximum element count and group.
     */
    public static enum ListInstantSupportsParam implements ByteReader
    {
        ListInstantSupports_Filter(0xC8),
        ListInstantSupports_Fields(0xC9),
        ListInstantSupports_Offset(0xCA),
        ListInstantSupports_MaxElements(0xCB),
        ListInstantSupports_GroupID(0xCC),
        ;

        private final byte _code;

        ListInstantSupportsParam(int code) {
            _code = (byte)code;
        }

        @Override
        public byte readByte() {
            return  _code;
        }
    }

    /**
     * Holds plain int values rather than bytes, so getValue returns 0, 1 or 2 with no sign or
     * masking concerns.
     */
    public static enum InstantSupportFilter
    {
        ISFilter_Undefined(0),
        ISFilter_Open(1),
        ISFilter_Closed(2);

        private int value;

        InstantSupportFilter(int value) {
            this.value = value;
        }

        public int getValue()
        {
            return  value;
        }
    }


    /**
     * Each value except ISField_Undefined is a distinct single bit, so several fields combine into
     * one int with bitwise OR. For example, ISField_Password | ISField_State gives 1 | 2048 =
     * 2049. The highest bit used is 1 << 17 = 131072, well within an int.
     */
    public static enum InstantSupportField
    {
        ISField_Undefined(0),
        ISField_Password( 1 << 0),
        ISField_Group((1 << 1)),
        ISField_WaitingMessage( (1 << 2)),
        ISField_EndCustomerName((1 << 3)),
        ISField_EndCustomerEmail((1 << 4)),
        ISField_Description((1 << 5)),
        ISField_CustomAPI((1 << 6)),
        ISField_Custom((1 << 7)),
        ISField_AssignedAccountID((1 << 8)),
        ISField_ClientIDSupporter((1 << 9)),
        ISField_ClientIDCustomer((1 << 10)),
        ISField_State((1 << 11)),
        ISField_CreatedAt((1 << 12)),
        ISField_ValidUntil((1 << 13)),
        ISField_AssignedAt((1 << 14)),
        ISField_ClosedAt((1 << 15)),
        ISField_CreatorAccountID((1 << 16)),
        ISField_CreatorCompanyID((1 << 17));

        private int flagValue;

        private InstantSupportField(int flagValue)
        {
            this.flagValue = flagValue;
        }

        /**
         * Returns the field's bit. The test mask & getFlagValue() != 0 shows whether a field is in
         * a mask, and it is never true for ISField_Undefined because that value is 0.
         */
        public int getFlagValue()
        {
            return flagValue;
        }
    };

      /**
       * Keys of a list-instant-supports response: the list at 0xC8 and ElementsLeft at 0xC9, both
       * stored as negative bytes.
       */
      public static enum ListResponseField implements ByteReader {
        ListInstantSupportsResponse_List(0xC8),
        ListInstantSupportsResponse_ElementsLeft(0xC9),
        ;

        private final byte _code;

        ListResponseField(int listInstantSupportsResponse) {
            _code = (byte)listInstantSupportsResponse;
        }

        @Override
        public byte readByte() {
            return _code;
        }
    }

     /**
      * A single key, 0xC8, stored as -56. Like most of the ByteReader enums here, it offers only
      * readByte and no reverse lookup.
      */
     public static enum IncludeMembersFlag implements ByteReader {
        IncludeAllMembersIfNotOwner(0xC8);
        private final byte _code;
        IncludeMembersFlag(int c) {
            _code= (byte)c;
        }

        @Override
        public byte readByte()  {
            return _code;
        }
    }
}
