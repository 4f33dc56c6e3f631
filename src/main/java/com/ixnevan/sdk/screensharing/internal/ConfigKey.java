/*
 * Maps each constant to the fixed string name of one setting, which getKey returns as its side of
 * the SettingKey contract. The constant name and the string are independent. Renaming a constant
 * leaves its key unchanged, while editing a string changes what every caller of getKey sees. Most
 * strings are plain names. A doubled backslash in the source is a Java escape for a single
 * backslash, so some keys read as a prefix segment such as AccessControl or Security, then one
 * backslash, then the setting name. Besides its final key string, each constant holds no other
 * state.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum ConfigKey implements SettingKey {
    /**
     * Constant names do not always echo their strings, so match on the string when comparing with
     * an outside key; for example P_ACTIVATE_DIRECTIN carries "Security_ActivateDirectIn".
     */
    P_INSTALLATIONDATE("InstallationDate"),
    P_ACTIVATE_DIRECTIN("Security_ActivateDirectIn"),
    P_HOOKS_LOG_VERBOSE("HooksLogVerbose"),
    P_ENABLE_HOOKS("EnableHooks"),
    /**
     * The string keeps its exact casing, so "useUDP" starts lower-case while its neighbours start
     * upper-case; getKey returns it unchanged.
     */
    P_USE_UDP("useUDP"),
    P_UDP_PINGVERSION("UDPPingVersion"),

    P_CUSTOM_ROUTER("CustomRouter"),

    /**
     * Strings such as "ServerPasswordAES" here and "LicenseKeyAES" further down keep the AES
     * suffix inside the key, while their constant names drop it.
     */
    P_SERVER_PASSWORD("ServerPasswordAES"),
    P_CQS_PASSWORD_SRP_IDENTIFIER("CQSPasswordId"),
    P_CQS_PASSWORD_SRP_DATA("CQSPasswordData"),
    P_CQJ_PASSWORD("CQJPassword"),
    P_PROXY_AUTOLIST("ProxyAutoList"),
    /**
     * The ADV part of a constant name never appears in its string;
     * P_ADV_AC_FULL_ACCESS_ON_LOGIN_SCREEN maps to "ACFullAccessOnLoginScreen", and the later
     * P_ADV_LOG_* keys map to "LogIncomingConnections" and "LogOutgoingConnections".
     */
    P_ADV_AC_FULL_ACCESS_ON_LOGIN_SCREEN("ACFullAccessOnLoginScreen"),
    P_ADV_REMOTE_AUTOQ_DISABLEAERO("RemoteAutoQDisableAero"),
    /**
     * In Java source the doubled backslash stands for one character, so the key is MsgBoxDontShow,
     * a single backslash, then DisableAeroDialog.
     */
    P_DONTSHOW_DISABLEAERO("MsgBoxDontShow\\DisableAeroDialog"),
    P_GENERAL_DIRECTLAN("General_DirectLAN"),
    P_SECURITY_ACCEPTINCOMING("Security_AcceptIncoming"),
    P_SECURITY_ADMINRIGHTS("Security_Adminrights"),
    /**
     * P_CUSTOM_MODULE_ID maps to "CustomID", so searching the strings for the constant's words
     * will not find it.
     */
    P_CUSTOM_MODULE_ID("CustomID"),
    P_VERINFO("VersionInfo"),
    /**
     * This key and the AccessControl entries that follow all start with the AccessControl segment
     * and one backslash; getKey returns the whole string including that segment.
     */
    P_AC_SERVER_ACCESSCONTROLTYPE("AccessControl\\AC_Server_AccessControlType"),

    P_AC_SERVER_CUSTOM_FILETRANSFERACCESS("AccessControl\\AC_Server_Custom_FileTransferAccess"),
    P_AC_SERVER_CUSTOM_REMOTECONTROLACCESS("AccessControl\\AC_Server_Custom_RemoteControlAccess"),
    P_AC_SERVER_CUSTOM_DISABLEREMOTEINPUT("AccessControl\\AC_Server_Custom_DisableRemoteImput"),
    P_AC_SERVER_CUSTOM_DISABLEREMOTEINPUTATSTART("AccessControl\\AC_Server_Custom_DisableRemoteInputAtStart"),
    P_AC_SERVER_CUSTOM_CONTROLREMOTETV("AccessControl\\AC_Server_Custom_ControlRemoteTV"),
    P_AC_SERVER_CUSTOM_ALLOWVPN("AccessControl\\AC_Server_Custom_AllowVPN"),

    P_AC_SERVER_CUSTOM_ALLOWPARTNERVIEWDESKTOP("AccessControl\\AC_Server_Custom_AllowPartnerViewDesktop"),

    /**
     * Wording diverges here: SHAREMYFILES maps to a string ending in AllowMeToUploadToFileBox, and
     * SHAREFILESWITHME to one ending in AllowMeToDownloadFromFileBox.
     */
    P_AC_SERVER_CUSTOM_SHAREMYFILES("AccessControl\\AC_Server_Custom_AllowMeToUploadToFileBox"),
    P_AC_SERVER_CUSTOM_SHAREFILESWITHME("AccessControl\\AC_Server_Custom_AllowMeToDownloadFromFileBox"),
    P_AC_SERVER_CUSTOM_PRINTONMYPRINTERS("AccessControl\\AC_Server_Custom_AllowToPrintOnMyPrinters"),
    P_AC_SERVER_CUSTOM_PRINTONREMOTEPRINTERS("AccessControl\\AC_Server_Custom_AllowToPrintOnRemotePrinters"),
    P_SECURITY_DISABLESHUTDOWN("Security_Disableshutdown"),
    /**
     * These three drop the Security_ prefix from their strings although their names carry
     * SECURITY; for example P_SECURITY_WHITELIST maps to "Whitelist".
     */
    P_SECURITY_USEWHITELIST("UseWhitelist"),
    P_SECURITY_BLACKLIST("Blacklist"),
    P_SECURITY_WHITELIST("Whitelist"),

    /**
     * The plain, Buddy and BuddyAccountID list variants are separate constants with separate
     * strings, so each is its own key.
     */
    P_SECURITY_BLACKLIST_BUDDY("BlacklistBuddy"),
    P_SECURITY_WHITELIST_BUDDY("WhitelistBuddy"),

    P_SECURITY_BLACKLIST_BUDDY_ACCOUNT_ID("BlacklistBuddyAccountID"),
    P_SECURITY_WHITELIST_BUDDY_ACCOUNT_ID("WhitelistBuddyAccountID"),

    P_SECURITY_APPLY_BLACKLIST_OR_WHITELIST_ON_MEETING("Apply_Blacklist_Or_Whitelist_On_Meeting"),
    P_SECURITY_WINLOGIN("Security_WinLogin"),
    /**
     * P_GENERAL_LAN_ONLY maps to "LanOnly" without a General_ prefix, unlike P_GENERAL_DIRECTLAN
     * above, which maps to "General_DirectLAN".
     */
    P_GENERAL_LAN_ONLY("LanOnly"),
    P_DEMO_PASSWORD("Demo_Password"),

    P_USE_TEST_SERVER("UseTestServer"),
    P_UPDATE_SERVER("UpdateServer"),
    P_UPDATE_TEST("UpdateTest"),
    P_UPDATE_MAJOR("UpdateMajor"),
    P_UPDATE_EXCLUSIVE("UpdateExclusive"),
    P_FORCE_MANUAL_PROXY("ForceManualProxy"),
    /**
     * P_USE_TEST_ADSERVER maps to "UseTAFTestServer"; the string holds letters that the constant
     * name does not.
     */
    P_USE_TEST_ADSERVER("UseTAFTestServer"),

    /**
     * Strings in this block mix underscore forms such as "Is_Logged_In" with camel-case forms such
     * as "NetworkAvail", and each string is returned exactly as written.
     */
    P_IS_LOGGED_IN("Is_Logged_In"),
    P_NETWORK_AVAIL("NetworkAvail"),
    P_CLIENT_ID_OF_SESSION("ClientIdOfSession"),
    P_USERNAME_OF_SESSION("UsernameOfSession"),
    P_CLIENT_ID_OF_TSUSER("ClientIDOfTSUser"),
    P_CLIENT_ID_OF_SERVER("ClientIDOfServer"),

    P_ADV_UPDATE_CHECK_INTERVAL("UpdateCheckInterva"),
    P_AUTOUPDATE_MODE("AutoUpdateMode"),
    P_LAST_UPDATE_CHECK("LastUpdateCheck"),
    P_LAST_AUTO_UPDATE("LastAutoUpdate"),
    P_UPDATE_VERSION("UpdateVersion"),
    P_AUTOUPDATE_SERVER_URL("AutoUpdateServerUR"),

    P_AUTOUPDATE_IDLE_TIMER("AutoUpdateIdleTimer"),
    P_SYSTEM_IDLETIME("SystemIdleTime"),

    P_UPDATE_AVAILABLE("Update_Available"),
    /**
     * The license constants here share a mixed-case prefix in their strings that ends in _License.
     * P_LICENSE_CODE and P_LICENSE_KEY do not; their strings are "LicenseCode" and
     * "LicenseKeyAES".
     */
    P_TEAMVIEWER_LICENSE_TYPE("TeamViewer_License_Type"),

    P_TEAMVIEWER_LICENSE_DISPLAYNAME("TeamViewer_License_DisplayName"),

    P_TEAMVIEWER_LICENSE_ADDONCHANNELS("TeamViewer_License_AddOnChannels"),
    P_TEAMVIEWER_LICENSE_ISSIXMONTH("TeamViewer_License_IsSixMonth"),
    P_TEAMVIEWER_LICENSE_VERSION("TeamViewer_License_Version"),
    P_TEAMVIEWER_LICENSE_FEATURES("TeamViewer_License_Features"),
    P_HAD_A_COMMERCIAL_CONNECTION("Had_a_commercial_Connection"),

    P_TEAMVIEWER_LICENSE_EXPIRES_AT("TeamViewer_License_expires_at"),
    P_LICENSE_CODE("LicenseCode"),
    P_TEAMVIEWER_LICENSECHANGEINFO("TeamViewer_LicenseChangeInfo"),
    P_BUILD_TIME("Build_Time"),
    P_UPNP("UPNP"),
    P_DEMO_AVAILABLE("Demo_Available"),
    P_PREDEFINED_SESSION_PASSWORD_SRP_DATA("Predefined_Session_Password_Data"),
    P_PREDEFINED_SESSION_PASSWORD_TEXT("Predefined_Session_Password_Text"),

    /**
     * Reboot and restore-session names are shortened in some strings:
     * P_RESTORE_SESSION_DO_NOTIFY_REASON maps to "Restore_Session_Do_Notify", and
     * P_RESTORE_SESSION_OF_OWN_TSUSER maps to "Restore_Session_Own_TS_ID".
     */
    P_REBOOT_UNDO_FLAGS("Reboot_Undo_Flags"),
    P_REBOOT_AUTOSTART_SET("Reboot_Autostart_Set"),
    P_REBOOT_DESKTOP_FILENAME("Reboot_Desktop_Filename"),
    P_RESTORE_SESSION_DO_NOTIFY_REASON("Restore_Session_Do_Notify"),
    P_RESTORE_SESSION_NOTIFY_ID("Restore_Session_Notify_ID"),
    P_RESTORE_SESSION_TOKEN("Restore_Session_Token"),

    P_RESTORE_SESSION_TOKEN_TIME("Restore_Session_Token_Time"),
    P_RESTORE_SESSION_OF_OWN_TSUSER("Restore_Session_Own_TS_ID"),
    P_RESTORE_SESSION_WINSESSION_ID("Restore_Session_WinSession_Id"),
    P_RESTORE_SESSION_INSTANTSUPPORT_ID("Restore_Session_InstantSupport_Id"),

    P_CHAT_TO_THIS_MACHINE("ChatToThisMachine"),
    P_CONNECTION_HISTORY("ConnectionHistory"),
    P_SECURITY_PASSWORD_STRENGTH("Security_PasswordStrength"),
    /**
     * These Security entries use the Security segment plus a backslash. Earlier security keys such
     * as "Security_Adminrights" use only an underscore prefix, so the two groups have differently
     * shaped strings.
     */
    P_SECURITY_LIMIT_AUTHENTICATION_LEVEL("Security\\Security_Limit_Authentication_Leve"),
    P_SECURITY_LIMIT_WINDOWS_AUTHENTICATION_LOCAL_GROUPS("Security\\Security_Limit_Windows_Authentication_Local_Groups"),

    P_SECURITY_DONOTMINIMIZE_SERVERCONTROL("Security\\Security_DoNotMinimize_ServerContro"),
    P_SECURITY_CUSTOMTEXT_PERMITVIEWSCREEN("Security\\Security_CustomText_PermitViewScreen"),
    P_SECURITY_LOG_TO_EVENTLOG("Security\\Security_Log_to_EventLog"),

    P_HAS_VPN("Has_VPN"),
    P_VPN_IP("VPN_IP"),
    /**
     * P_DEACTIVATE_REMOTE_SESSION_RECORD maps to a string starting with Disable rather than
     * Deactivate.
     */
    P_DEACTIVATE_REMOTE_SESSION_RECORD("DisableRemoteSessionRecord"),
    P_CAN_UPDATE("Can_Update"),
    P_DIRECTIN_ADDRESS("DirectIn_Address"),
    P_IS_SAFEMODE("Is_Safemode"),
    P_ALWAYS_ONLINE("Always_Online"),
    P_AUTOSTART_GUI("Autostart_GUI"),
    P_ACTIVE_SESSION_COUNT("ActiveSessionCount"),
    P_ADV_HIDE_ONLINESTATE_OF_TV("HideOnlineStateOfTV"),
    P_OEMID("OEMID"),
    P_LICENSE_KEY("LicenseKeyAES"),
    P_INSTALLATION_CONFIGURATION_ID("InstallationConfigurationId"),

    P_ADV_LOG_INCOMING_CONNECTIONS("LogIncomingConnections"),
    P_ADV_LOG_OUTGOING_CONNECTIONS("LogOutgoingConnections"),
    P_LAST_SELECTED_LANGUAGE("LastSelectedLanguage"),
    P_LAST_LANGUAGE_USER("LastUserWhichSelectedLanguage"),
    P_WIN7BITBLT_BUGFIX_TIME("Win7BitBltBugfixTime"),
    P_SAVE_WINSTATE("SaveWinState"),

    P_MULTIUSERSUPPORT("MultiUserSupport"),
    P_MULTIUSERSUPPORT_ACTIVATED("MultiUserSupportActivated"),

    P_KEYPRESS_DELAY("KeypressDelay"),
    P_RIGHT_MODIFIERS("RightModifiers"),

    P_COMMUNITY_KEEPALIVE_PORTS_ENABLED("CommunityKeepAlivePortsEnabled"),
    P_UPNP_ENABLED("UpnpEnabled"),
    P_SERVER_CONTROL_X("ServerControlX"),
    P_SERVER_CONTROL_Y("ServerControlY"),
    /**
     * The trailing 2 is part of both the constant name and the string "Tile_Size2".
     */
    P_TILE_SIZE2("Tile_Size2"),
    P_EXT_COMMUNICATION_ENABLED("ExtCommunicationEnabled"),
    P_AUTO_LOCK_ON_SESSION_END("AutoLockOnSessionEnd"),
    P_DISABLE_DUPLICATION_API("DisableDuplicationAPI"),

    /**
     * P_INTRO_WINDOW_SHOWN maps to the shorter "IntroShown".
     */
    P_INTRO_WINDOW_SHOWN("IntroShown"),

    /**
     * Every string in this group starts with the mixed-case Wol_ prefix, while the constant names
     * use upper-case WOL.
     */
    P_WOL_MODE("Wol_Mode"),

    P_WOL_IP("Wol_IP"),
    P_WOL_PORT("Wol_Port"),
    P_WOL_NEIGHBORS("Wol_Neighbors"),
    P_WOL_AUTOMATIC_DETECTION("Wol_AutomaticDetection"),
    P_WOL_FORCE_UPDATE("Wol_ForceUpdate"),

    P_NETWORK_INFOS("NetworkInfos"),

    P_IS_MANAGED_DEVICE("IsManagedDevice"),
    P_OWNING_MANAGER_ACCOUNTID("OwningManagerAccountID"),
    P_OWNING_MANAGER_ACCOUNTNAME("OwningManagerAccountName"),
    P_OWNING_MANAGER_COMPANYNAME("OwningManagerCompanyName"),
    /**
     * P_BASIC_MONITORING_ACTIVE maps to "RemoteMonitoring_Activated", whereas
     * P_PRO_MONITORING_ACTIVE keeps its own wording as "ProMonitoringActive".
     */
    P_BASIC_MONITORING_ACTIVE("RemoteMonitoring_Activated"),
    P_PRO_MONITORING_ACTIVE("ProMonitoringActive"),

    P_PENDING_REPORT_AGENT_INSTALLED("PendingReportAgentInstalled"),
    P_PENDING_REPORT_AGENT_UNINSTALLED("PendingReportAgentUninstalled"),
    P_PENDING_ACTIVATE_BASIC_MONITORING("PendingActivateBasicMonitoring"),

    P_DEACTIVATE_SESSION_RECORDER_AND_PLAYER("DeactivateSessionRecorderAndPlayer"),

    P_MSGBOX_DEFAULT_TIMEOUT("MsgBoxDefaultTimeout"),

    P_AUTORECORD_INCOMING_REMOTECONTROL_ENABLED("AutoRecord_IncomingRemoteControl_Enabled"),
    P_AUTORECORD_INCOMING_REMOTECONTROL_STORAGEPATH("AutoRecord_IncomingRemoteControl_StoragePath"),
    P_AUTORECORD_INCOMING_REMOTECONTROL_CONFIRM("AutoRecord_IncomingRemoteControl_Confirm"),
    P_CONFIGURATION_ID("ConfigurationId"),
    P_SRP_PASSWORD_MACHINE_IDENTIFIER("SRPPasswordMachineIdentifier"),

    P_DEVICE_AUTO_ASSIGNED_TO_ACCOUNT("Device_Auto_Assigned_To_Account"),
    P_CONFIG_DOWNLOAD_HOST("ConfigDownloadHost"),

    /**
     * The semicolon closes the constant list. Inserting a constant anywhere but the end shifts the
     * ordinal() and compareTo order of every later constant.
     */
    P_DUMP_CLIPBOARD_FORMATS("DumpClipboardFormats");

    /**
     * Assigned once per constant in the constructor and never reassigned, so a constant's key
     * stays fixed for the life of the program.
     */
    private final String key;

    /**
     * Enum constructors are implicitly private and run once for each constant when the enum class
     * initializes; the string is stored as given, with no check on null or repeated values.
     */
    private ConfigKey(String key) {
        this.key = key;
    }

    /**
     * Returns the string given at construction; for example P_UPNP.getKey() yields "UPNP" while
     * P_UPNP_ENABLED.getKey() yields "UpnpEnabled".
     */
    @Override
    public String getKey() {
        return this.key;
    }
}
