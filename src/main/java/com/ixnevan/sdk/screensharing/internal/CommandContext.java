/*
 * Maps each protocol command to a one-byte number and turns a received byte back into its command
 * constant. Lookups go through fromNumber, which reads an array filled once at class load from
 * values(), so an unknown or out-of-range number yields TVCmdEmpty rather than null. Nested enums
 * give further sets of named byte codes. Each one hands out its code through readByte from the
 * ByteReader interface, and the same code can appear in more than one enum without conflict. Two
 * small int-valued enums under ClientCapabilityField encode yes/no/unknown answers, and they order
 * their values differently.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

/**
 * Command numbers run from 0 to 81 with one gap at 69, and every number must stay below the size
 * of commandsByNumber or class loading fails.
 */
public enum CommandContext {
    /**
     * fromNumber returns this constant for any number it cannot resolve, so callers should treat
     * it as "no command" as well as the real code 0.
     */
    TVCmdEmpty(0),
    TVCmdDisplayParams(1),
    TVCmdUpdate(2),
    TVCmdUpdateReceived(3),
    TVCmdMouse(4),
    TVCmdAuthenticate(5),
    TVCmdChat(6),
    TVCmdInfo(7),
    TVCmdKey(8),
    TVCmdDirectionChange(9),
    TVCmdSelectMonitor(10),
    TVCmdClipboard(11),
    TVCmdCursor(12),
    TVCmdConnectionMode(13),
    TVCmdSingleWindow(14),
    TVCmdShowMarker(15),
    TVCmdCtrlAltDel(16),
    TVCmdServerInput(17),
    TVCmdRefresh(18),
    TVCmdClientInputDisable(19),
    TVCmdUAC(20),
    TVCmdEcho(21),
    TVCmdAskConfirmation(22),
    TVCmdSendAccessControl(23),
    TVCmdVpn(24),
    TVCmdKeyframe(25),
    TVCmdKeyDParams(26),
    TVCmdNOP(27),
    TVCmdRemoteReboot(28),
    TVCmdRemoteLogoff(29),
    TVCmdRemoteSafeReboot(30),
    TVCmdNoUserLoggedIn(31),
    TVCmdNoShutdownPrivilege(32),
    TVCmdCannotGrabDesktop(33),
    TVCmdCanGrabDesktop(34),
    TVCmdRemoteUpdate(35),
    TVCmdDataCache(36),
    TVCmdRemoteInfoRequest(37),
    TVCmdShortRemoteInfoRequest(38),
    TVCmdShortRemoteInfoRequestCancel(39),
    TVCmdChangeScreenResolution(40),
    TVCmdMMInit(41),
    TVCmdMMQuit(42),
    TVCmdMMAudData(43),
    TVCmdMMVidData(44),
    TVCmdMMVideoFrameAck(45),
    TVCmdMMPing(46),
    TVCmdShowMessage(47),
    TVCmdTelephoneConference(48),
    TVCmdInfoBeforeAuthentication(49),
    TVCmdMMAdjust(50),
    TVCmd_Permission(51),
    TVCmdTransparentServerControl(52),
    TVCmdNegotiateVersion(53),
    TVCmdMMNoiseGateEnable(54),
    TVCmdWindowsSessionInfo(55),
    TVCmdSessionChanged(56),
    TVCmdLockWorkstation(57),
    TVCmdRestoreSession(58),
    TVCmdConnectTo(59),
    TVCmdWhiteboard(60),
    TVCmdDataTransceiverInit(61),
    TVCmdDataTransceiverInfos(62),
    TVCmdFileChunks(63),
    TVCmdDisplay(64),
    TVCmdNewParticipantUpAndRunning(65),
    TVCmdRemoteDragDrop(66),
    TVCmdNewMonitorStream(67),
    TVCmdSemanticDesktopInfo(68),
    /**
     * The numbering skips 69, so commandsByNumber[69] stays null and fromNumber logs and returns
     * TVCmdEmpty for that byte.
     */
    TVCmdPrint(70),
    TVCmdTouch(71),
    TVCmdControlMode(72),
    TVCmdRemoteAudioData(73),
    TVCmdInitRemoteAudio(74),
    TVCmdCombinedCommands(75),
    TVCmdBlackWhitelistCheckRemote(76),
    TVCmdKeyVideoActive(77),
    TVCmdUIControlEvent(78),
    TVCmdSessionRecordingForceReinit(79),
    TVCmdAutoLockWorkstation(80),
    TVCmdConfirmSessionRecording(81);
    /**
     * Stored narrowed to byte; every current value is at most 81, so none of them turns negative
     * in the cast.
     */
    private final byte number;
    /**
     * Each nested enum follows the same pattern: the constructor narrows its int argument to a
     * byte, and readByte returns that byte unchanged. Nothing maps a byte back to these constants.
     */
    public static enum EventField implements ByteReader {
        EventValue(1);
        
        @Override
        public final byte readByte() {
            return number;
        }
        private final byte number;
        
        private EventField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum DataField implements ByteReader {
        Data(1);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private DataField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum AudioCodecParam implements ByteReader {
        Codec(1),
        FrameSize(2),
        Channels(3),
        SampleRate(4),
        FramesPerPacket(5);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private AudioCodecParam(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * Its codes start at 0 while EventField starts at 1. X and Y here share names with
     * MouseEventField and CursorField but are separate constants, so X(1) here and X(6) in
     * CursorField never clash.
     */
    public static enum InputEventField implements ByteReader {
        ID(0),
        X(1),
        Y(2),
        Phase(3),
        Flags(4),
        Delay(5);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private InputEventField(int number) {
            this.number = (byte)number;
        }
        private final byte number;
    }
    public static enum AccessRequestField implements ByteReader {
        WhatAccess(1),
        Answer(2),
        Requester(3),
        DenyReason(4),
        Timeout(5);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private AccessRequestField(int number) {
            this.number = (byte)number;
        }
        private final byte number;
    }
    /**
     * Starts at 0 with AccessControlType and runs without gaps up to ShareFilesWithMe(9).
     */
    public static enum AccessControlField implements ByteReader {
        AccessControlType(0),
        FileTransferAccess(1),
        RemoteControlAccess(2),
        DisableRemoteInput(3),
        ChangeDirAllowed(4),
        ControlRemoteTV(5),
        AllowVPN(6),
        AllowPartnerViewDesktop(7),
        ShareMyFiles(8),
        ShareFilesWithMe(9);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private AccessControlField(int number) {
            this.number = (byte)number;
        }
        private final byte number;
    }
    public static enum ClientInputDisableField implements ByteReader {
        ClientInput_Disable(0);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private ClientInputDisableField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum MMDataField implements ByteReader {
        TVCmdMMData_data(1);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        
        private MMDataField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum MMQuitField implements ByteReader {
        TVCmdMMQuit_type(1);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private MMQuitField(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * Codes are grouped in bands: 1 for the type, 10–12 for wav settings, 20–26 for spx settings
     * and 30–31 for image size. A new entry should keep to the band of its group rather than take
     * the next free number.
     */
    public static enum MMChangeCodecField implements ByteReader {
        TVCmdMMChangeCodec_type(1),
        TVCmdMMChangeCodec_wav_bps(10),
        TVCmdMMChangeCodec_wav_chan(11),
        TVCmdMMChangeCodec_wav_sps(12),
        TVCmdMMChangeCodec_spx_vbr(20),
        TVCmdMMChangeCodec_spx_bitrate(21),
        TVCmdMMChangeCodec_spx_cmplx(22),
        TVCmdMMChangeCodec_spx_qual(23),
        TVCmdMMChangeCodec_spx_vad(24),
        TVCmdMMChangeCodec_spx_dtx(25),
        TVCmdMMChangeCodec_spx_fpp(26),
        TVCmdMMChangeCodec_img_width(30),
        TVCmdMMChangeCodec_img_height(31);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private MMChangeCodecField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum MessageField implements ByteReader {
        MessageNumber(1),
        MessageText(2);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private MessageField(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * The numbering skips 3 and 6, so those bytes have no named key entry.
     */
    public static enum KeyEventField implements ByteReader {
        Virtual(0),
        Unicode(1),
        Released(2),
        Extended(4),
        ResetKeyboard(5),
        NumlockActive(7);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private KeyEventField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum MouseEventField implements ByteReader {
        Buttons(0),
        X(1),
        Y(2),
        Wheel(3);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private MouseEventField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum CursorField implements ByteReader {
        Color(0),
        ColorInfo(1),
        Mask(2),
        MaskInfo(3),
        XHotSpot(4),
        YHotSpot(5),
        X(6),
        Y(7),
        Grabbing(8);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private CursorField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum MarkerField implements ByteReader {
        MarkerX(0),
        MarkerY(1);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private MarkerField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum NumberField implements ByteReader {
        Number(0);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private NumberField(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * Codes jump from Rect(1) to Data(5) and skip 7. A byte of 2, 3, 4 or 7 matches none of these
     * constants.
     */
    public static enum ScreenUpdateField implements ByteReader {
        Encoding(0),
        Rect(1),
        Data(5),
        Number(6),
        OldLeft(8),
        OldTop(9),
        UsedColors(10),
        ColorsPal(11),
        SameMarker(12),
        Line(13),
        DataCached(14),
        RequestRedrawLocalMonitor(15);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private ScreenUpdateField(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * After VideoStreamID(14) the codes jump to DevModes(24), the same value that
     * ClientCapabilityField.DevModes uses.
     */
    public static enum DisplayParamsField implements ByteReader {
        Width(0),
        Height(1),
        Bpp(2),
        Monitors(3),
        IsSingleWindow(4),
        MaxBPP(5),
        Quality(6),
        CurrentMonitor(7),
        Palette(8),
        VDesktopOffsetX(9),
        VDesktopOffsetY(10),
        DisplayNames(11),
        TileSize(12),
        TileFeatures(13),
        VideoStreamID(14),
        DevModes(24);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private DisplayParamsField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum PacketResultField implements ByteReader {
        PacketNr(1),
        Result(2);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private PacketResultField(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * Codes begin at 0 and skip 1, so BPP is 2; from there they climb one by one to
     * HasNoMouse(70). Unlike the top-level commands, no array here limits how high a code may go.
     */
    public static enum ClientCapabilityField implements ByteReader {
        DyngateID(0),
        BPP(2),
        Remove_Wallpaper(3),
        Quality(4),
        UserName(5),
        ServerCursor(6),
        CanDisableInput(7),
        CanCtrlAltDel(8),
        InputDisabled(9),
        QualityMode(10),
        UseHooks(11),
        UseAeroGlass(12),
        Version(13),
        Has_VPN(14),
        Has_AccessControl(15),
        Remote_Reboot(16),
        Remote_Reboot_Safemode(17),
        Remote_Logoff(18),
        OperatingSystem(19),
        Has_AccessControl_2(20),
        CanUpdate(21),
        CanDragDropFiletransfer(22),
        CanRemoteSysinfo(23),
        /**
         * Also 24, matching DisplayParamsField.DevModes; the two are distinct constants of
         * different enums.
         */
        DevModes(24),
        CanChangeScreenResolution(25),
        AccountID(26),
        AccountName(27),
        AccountAlias(28),
        CanTelephoneConference(29),
        CanAudio(30),
        CanVideo(31),
        AudioCodecs(32),
        VideoCodecs(33),
        SendStatistics(34),
        DisableSessionRecord(35),
        CanRemoveWallpaper(36),
        CanSingleWindow(37),
        GUID(38),
        ControlID(39),
        CanDisableInput_2(40),
        UserLoggedIn(41),
        ScreenLocked(42),
        DisableCAD(43),
        CanLockWorkstation(44),
        ServerDyngateID(45),
        MultiUserEnabled(46),
        CanFileShare(47),
        ParticipantIdentifier(48),
        DisableGuiAnimations(49),
        CanAccessMultiMonitors(50),
        ConnectionSettingsQuality(51),
        ConnectionSettingsResolution(52),
        ConnectionSettingsMonitor(53),
        ConnectionSettingsRemoteInput(54),
        ConnectionSettingsResolutionX(55),
        ConnectionSettingsResolutionY(56),
        CanConnectionSettingsRemoteInput(57),
        CanRemoteDragDrop(58),
        DisableFontSmoothing(59),
        Available_ControlModes(60),
        PrintMinVersion(61),
        PrintMaxVersion(62),
        TileFeatures(63),
        CanRCWithMultipleSupporters(64),
        AutoLock(65),
        UsedUIControlEvents(66),
        UseVideoCodec(67),
        CanRemoteAudio(68),
        TrapMouseInCorners(69),
        HasNoMouse(70);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private ClientCapabilityField(int number) {
            this.number = (byte)number;
        }
        /**
         * Yes is 0 and No is 1, the reverse of BooleanState, where TRUE is 1 and 0 means UNKNOWN.
         * An int must not be moved between the two enums without translating it. Unlike
         * BooleanState, this enum has no lookup from an int.
         */
        public static enum TriState {
            Yes(0),
            No(1),
            Unknown(2);
            
            public final int getValue() {
                return value;
            }
            
            private final int value;
            
            private TriState(int value) {
                this.value = value;
            }
        }
        /**
         * UNKNOWN takes 0, so an int that was never set to anything else maps to UNKNOWN through
         * fromValue.
         */
        public static enum BooleanState {
            UNKNOWN(0),
            TRUE(1),
            FALSE(2);
            
            public final int getValue() {
                return value;
            }
            
            private final int value;
            
            private BooleanState(int value) {
                this.value = value;
            }
            
            /**
             * Scans values() in declaration order and returns the first constant whose value
             * matches. For example, 2 returns FALSE, while 5 or -1 matches nothing and falls
             * through to UNKNOWN, so this method never returns null.
             */
            public static BooleanState fromValue(int value) {
                for (BooleanState state : values()) {
                    if (state.getValue() == value) {
                        return state;
                    }
                }
                
                return UNKNOWN;
            }
        }
    }
    public static enum ControlModeField implements ByteReader {
        Mode(0),
        Incoming(1);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private ControlModeField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum TextField implements ByteReader {
        Text(0);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private TextField(int number) {
            this.number = (byte)number;
        }
    }
    public static enum ChatField implements ByteReader {
        Message(0),
        MessageType(1),
        Sender(2),
        Destination(3),
        Color(4),
        Version(5);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private ChatField(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * Codes run without gaps from Challenge(0) to StartSRPAuth_Identifier(24), with the SRP-named
     * entries taking 19–24.
     */
    public static enum AuthenticationField implements ByteReader {
        Challenge(0),
        Response(1),
        Authenticated(2),
        Retries(3),
        IncomingDenied(4),
        BlockDuration(5),
        WinLogin(6),
        WinDomain(7),
        WinPassword(8),
        Restarting(9),
        WinLoginAllowed(10),
        VistaLimitedQS(11),
        LimitAccess(12),
        ControlPassword(13),
        RetryReason(14),
        Restarting_Failed(15),
        MaxRetry(16),
        WaitForOnlineNotification(17),
        LoginTokenResponse(18),
        SRP_ClientData(19),
        SRP_ServerChallenge(20),
        SRP_Salt(21),
        SRP_ClientSecret(22),
        StartSRPAuth(23),
        StartSRPAuth_Identifier(24);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private AuthenticationField(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * Codes run 1–9 without gaps. No constant has 0, unlike several of the enums above that start
     * there.
     */
    public static enum MMAdjustField implements ByteReader {
        TVCmdMMAdjustVideoAllowed(1),
        TVCmdMMAdjustVideoActive(2),
        TVCmdMMAdjustLimitResolutionX(3),
        TVCmdMMAdjustLimitResolutionY(4),
        TVCmdMMAdjustDisplayedResolutionX(5),
        TVCmdMMAdjustDisplayedResolutionY(6),
        TVCmdMMAdjustLimitFramerate(7),
        TVCmdMMAdjustForceKeyframe(8),
        TVCmdMMAdjustAudioActive(9);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private MMAdjustField(int number) {
            this.number = (byte)number;
        }
    }
    /**
     * Codes run 1–23 without gaps, starting at Version(1).
     */
    public static enum SessionInfoField implements ByteReader {
        Version(1),
        ConnType(2),
        Lang(3),
        BuddyName(4),
        PresentationName(5),
        PresentationLocked(6),
        PartnerDynGateID(7),
        AC_AllowPresentations(8),
        CanMeetingCommands(9),
        BuddyAccountID(10),
        MeetingCompatibilityFlags(11),
        LicenseFeatures(12),
        CanVideoChatMode(13),
        ServerConnType(14),
        OSType(15),
        OSVersion(16),
        PreferredConnectionMode(17),
        DisplayName(18),
        SendStatistics(19),
        CanSendFileMode(20),
        WantSendFileMode(21),
        ConfirmAutoSessionRecording(22),
        RSFeatureFlags(23);
        
        @Override
        public final byte readByte() {
            return number;
        }
        
        private final byte number;
        private SessionInfoField(int number) {
            this.number = (byte)number;
        }
    }

    /**
     * Resolves a byte read from the wire into a command, returning TVCmdEmpty in place of null.
     * Numbers at or past the table length return TVCmdEmpty silently, while a number inside the
     * table with no constant, such as 69, also logs an error first.
     */
    public static CommandContext fromNumber(byte number) {
        // Masking gives the unsigned value, so a byte of -1 becomes 255 instead of a negative
        // array index. 255 is at least 82 and so takes the early return.
        int convertedNumber = number & 0xFF;

        CommandContext result = CommandContext.TVCmdEmpty;
        // This bound check is what keeps bytes 82–255 from indexing past the array. It returns
        // before logging, so out-of-range numbers leave no log entry.
        if (convertedNumber >= commandsByNumber.length) {
            return result;
        }

        result = commandsByNumber[convertedNumber];

        // Only slots no constant filled are null; within 0–81 that is currently just 69.
        if (result == null) {
            Logging.error("TVCommands", "unknown command number: " + String.valueOf(convertedNumber));
            result = TVCmdEmpty;
        }

        return result;
    }
    
    /**
     * Returns the signed byte. The static initializer uses it directly as an array index, which
     * only works while every number stays between 0 and 127.
     */
    public final byte getNumber() {
        return number;
    }
    
    /**
     * Narrows the int to a byte. A number of 128 or more would become negative here and break the
     * lookup table's indexing at class load.
     */
    private CommandContext(int number) {
        this.number = (byte)number;
    }

    // Lookup table indexed by the unsigned command number.
    private final static CommandContext[] commandsByNumber = new CommandContext[82];
    static {
        // Runs after every constant is built, because enum constants are created before the later
        // static fields and blocks.
        CommandContext[] contexts = values();
        for (CommandContext context : contexts) {
            // Each constant writes its own slot. A number of 82 or more, or a duplicate, would
            // either fail class loading with an index error or overwrite the earlier constant, so
            // new numbers need the array size raised and must be unique.
            commandsByNumber[context.getNumber()] = context;
        }
    }
}
