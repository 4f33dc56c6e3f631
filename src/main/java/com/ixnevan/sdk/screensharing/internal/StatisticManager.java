/*
 * Sends usage statistics through InterProcessGUIConnector at two levels. The static
 * reportStatistic overloads send machine-level values with no session id. Each instance's
 * setStatistic overloads tag values with the session id given at construction. The static
 * initializer runs once when the class is loaded. It registers a listener for the registered
 * client id, then reports the client id, version numbers, OS version, device model and locale
 * codes. Boolean values travel as 1 or 0 longs, and StatisticField lists every field with its
 * numeric id, level flag and value type.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Build;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.network.InterProcessGUIConnector;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.util.Locale;

public class StatisticManager {

	/** Name of log tag. */
	private static final String LOG_TAG = "StatisticManager";

	/** ID of this SESSION */
	private final int sessionId;

	/** Listener for the ClientID */
	private static final PositionListener statisticListener = new PositionListener() {
		// Runs whenever the registered client id setting changes; iPos is ignored and the new
		// value is re-sent as DynGateID. The listener is a static field, so it stays reachable for
		// as long as the class is loaded.
		@Override
		public void onPositionChanged(int iPos, int iValue) {
			// register for gate id
			reportStatistic(StatisticField.DynGateID, iValue);
		}
	};

	// registers PositionListener to the Settings for GateID
	static {
		// The listener is registered before the current client id is read, so a change from here
		// on is still reported through the listener.
		Settings settings = Settings.getInstance();
		// register for the machine settings update (GateID)
		settings.registerListener(statisticListener, Settings.Scope.MACHINE, MachineSettingKey.P_REGISTERED_CLIENT_ID);

		// report machine level
		reportStatistic(StatisticField.DynGateID, settings.getClientId());
		// Major, minor and build numbers are literals, so they change only when this block is
		// edited.
		reportStatistic(StatisticField.VersionMajor, 9L);
		reportStatistic(StatisticField.VersionMinor, 0L);
		reportStatistic(StatisticField.VersionBuild, 2372L);

		// The value from getOsVersion goes into the WindowsVersion slot, field id 10.
		reportStatistic(StatisticField.WindowsVersion, settings.getOsVersion());

		// android model instead of windows
		reportStatistic(StatisticField.AndroidModel, android.os.Build.MODEL);

		// The null check covers the case where no default locale is available; both locale fields
		// are then sent as empty text.
		Locale locale = Locale.getDefault();

		if (locale != null) {
			// Keeps the first two characters, so "US" stays "US". A value shorter than two
			// characters is sent as empty text and logged.
			String country = locale.getCountry();
			// cut to only two first chars of value (only countrycode)
			if (country != null && country.length() >= 2)
				reportStatistic(StatisticField.WindowsCountry, country.substring(0, 2));
			else { // in error cases set just to empty string
				// The field is still reported on failure, so a country value is sent whichever
				// branch runs.
				reportStatistic(StatisticField.WindowsCountry, "");
				Logging.error(LOG_TAG, "getCountry in locale not set - device bug - please set default language");
			}

			// for language
			String language = locale.getLanguage();
			// cut to only two first chars of value (only language code)
			if (language != null && language.length() >= 2) {
				// A two-letter code such as "en" is unchanged, while a longer code is cut to its
				// first two letters.
				reportStatistic(StatisticField.WindowsLanguage, language.substring(0, 2));
			} else { // in error cases set just to empty value
				reportStatistic(StatisticField.WindowsLanguage, "");
				Logging.error(LOG_TAG, "getLanguage in locale not set - device bug - please set default language");
			}
		} else {
			Logging.error(LOG_TAG, "locale not found");
			// Country and language are both still reported when there is no locale at all.
			reportStatistic(StatisticField.WindowsCountry, "");
			reportStatistic(StatisticField.WindowsLanguage, "");
		}
	}


	/**
	 * Create new StatisticManager.
	 * 
	 * @param iSessionID
	 *            ID to use for this session.
	 */
	public StatisticManager(int iSessionID) {
		// Every setStatistic call on this instance is tagged with this id.
		sessionId = iSessionID;
	}

	/**
	 * Machine-level numeric report, forwarded with no session id.
	 */
	public static void reportStatistic(StatisticField dynGateID, long dynGateID2) {
		InterProcessGUIConnector.reportStatistic(dynGateID, dynGateID2);
	}

	public static void reportStatistic(StatisticField wow64Enabled, boolean value) {
		// true becomes 1L and false becomes 0L, so bit fields travel as longs.
		InterProcessGUIConnector.reportStatistic(wow64Enabled, value ? 1L : 0L);

	}

	public static void reportStatistic(StatisticField windowsLanguage, String value) {
		// Text is forwarded as given; length limits such as char2 are not applied here, which is
		// why the locale codes above are cut before this call.
		InterProcessGUIConnector.reportStatistic(windowsLanguage, value);
	}

	// Enum for statistics value types.
	public enum ValueType {
		/**
		 * Width tags for field values, from a single bit up to text of up to 1000 characters.
		 */
		value_bit,
		value_tinyint,
		value_smallint,
		value_int,
		value_bigint,
		value_char2,
		value_varchar1000,
	}

	// Enum for all statistic fields.
	public enum StatisticField {
		/**
		 * Each constant gives a numeric id, a session-level flag (true for per-session fields,
		 * false for machine-level) and a value type. Ids run from 0 to 122 in declaration order,
		 * so a new field would take 123.
		 */
		ActionID(0, true, ValueType.value_int),
		DynGateID(1, false, ValueType.value_int),
		VersionMajor(2, false, ValueType.value_tinyint),
		VersionMinor(3, false, ValueType.value_tinyint),
		VersionBuild(4, false, ValueType.value_int),
		Edition(5, false, ValueType.value_tinyint),
		LicenseType(6,false, ValueType.value_int),
		TVLanguage(7,false, ValueType.value_char2),
		WindowsLanguage(8,false, ValueType.value_char2),
		WindowsCountry(9,false, ValueType.value_char2),
		WindowsVersion(10, false, ValueType.value_int),
		UserIsAdministrator(11, false, ValueType.value_bit),
		NumberOfMonitors(12,false, ValueType.value_tinyint),
		VPNInstalled(13,false, ValueType.value_bit),
		ListenOnPort80(14,false, ValueType.value_bit),
		ListenOnPort5938(15,false, ValueType.value_bit),
		ProxySettings(16,false, ValueType.value_tinyint),
		BuddyListLoggedIn(17,false, ValueType.value_bit),
		BuddyListAutologin(18,false, ValueType.value_bit),
		AutoStartAsService(19,false, ValueType.value_bit),
		MinimizeToTray(20,false, ValueType.value_bit),
		PermanentPassword(21,false, ValueType.value_bit),
		PasswordStrength(22,false, ValueType.value_tinyint),
		OptionsOnlyAdmin(23,false, ValueType.value_bit),
		BuddyChatUsed(24,false, ValueType.value_bit),
		BlacklistUsed(25,false, ValueType.value_bit),
		WhitelistUsed(26,false, ValueType.value_bit),
		QuickButtonDisabled(27,false, ValueType.value_bit),
		AccessControlOutgoing(28,false, ValueType.value_tinyint),
		AccessControlIncoming(29,false, ValueType.value_tinyint),
		DisplayNameUsed(30,false, ValueType.value_bit),
		AliasesForIDs(31,false, ValueType.value_bit),
		SessionType(32,true, ValueType.value_tinyint),
		ConnectionType(33,true, ValueType.value_tinyint),
		TimeoutSecs(34,true, ValueType.value_int),
		ConnectionDuration(35,true, ValueType.value_int),
		ConnectionSmartAccess(36,true, ValueType.value_bit),
		ConnectionQuickButton(37,true, ValueType.value_bit),
		VPNUsed(38,true, ValueType.value_bit),
		SessionRecorded(39,true, ValueType.value_bit),
		SessionChatUsed(40,true, ValueType.value_bit),
		WhiteboardUsed(41,true, ValueType.value_bit),
		CtrlAltDelUsed(42,true, ValueType.value_bit),
		RemoteSystemInfoUsed(43,true, ValueType.value_bit),
		RemoteResolutionChanged(44,true, ValueType.value_bit),
		RemoteRebootUsed(45,true, ValueType.value_bit),
		RemoteLogoffUsed(46,true, ValueType.value_bit),
		RemoteUpdateUsed(47,true, ValueType.value_bit),
		RemoteSafeRebootUsed(48,true, ValueType.value_bit),
		DirectionWasChanged(49,true, ValueType.value_bit),
		FiletransferUsed(50,true, ValueType.value_bit),
		PresentationPaused(51,true, ValueType.value_bit),
		ConcurrentRCSessions(52,true, ValueType.value_tinyint),
		ConcurrentPRSessions(53,true, ValueType.value_tinyint),
		IsWebConnector(54,true, ValueType.value_bit),
		SingleWindowSelected(55,true, ValueType.value_bit),
		WindowsAuthUsed(56,true, ValueType.value_bit),
		QualityMode(57,true, ValueType.value_tinyint),
		ClientScaling(58,true, ValueType.value_tinyint),
		AmazonDemo(59,true, ValueType.value_bit),
		EnableInputInPres(60,true, ValueType.value_bit),
		DesktopNotAvailable(61,true, ValueType.value_bit),
		ConnectDeniedInvisible(62,true, ValueType.value_bit),
		ConnectDeniedWrongVersion(63,true, ValueType.value_bit),
		VoipSent(64,true, ValueType.value_bit),
		VideoSent(65,true, ValueType.value_bit),
		TelConPinRequest(66,true, ValueType.value_bit),
		AppSelSetInOptions(67,false, ValueType.value_bit),
		AppSelUsedInSession(68,true, ValueType.value_bit),
		ServerControlShown(69,true, ValueType.value_bit),
		VideoCamIsPresent(70,false, ValueType.value_bit),
		SpeakersPresent(71,false, ValueType.value_bit),
		MicrophonePresent(72,false, ValueType.value_bit),
		MultiUserSupport(73,false, ValueType.value_bit),
		ListenOnPort443(74,false, ValueType.value_bit),
		ReconnectsPerformed(75, true, ValueType.value_smallint),
		EndSessionReason(76, true, ValueType.value_tinyint),
		SessionGracefullyClosed(77,true, ValueType.value_bit),
		LockWorkStation(78,true, ValueType.value_bit),
		ListenPort80Deactivated(79,false, ValueType.value_bit),
		DragNDropFiletransfer(80,true, ValueType.value_bit),
		AddPartnerButtonUsed(81,false, ValueType.value_bit),
		KAConnectionMode(82,false, ValueType.value_tinyint),
		CQSWithAccount(83,false, ValueType.value_bit),
		CQSWithDisclamer(84,false, ValueType.value_bit),
		BlackWhitelistAccounts(85,false, ValueType.value_bit),
		MonitorDriverInstalled(86,false, ValueType.value_bit),
		OptionsPasswordSafe(87,false, ValueType.value_bit),
		ProxyFoundInPAC(88,false, ValueType.value_bit),
		ChatToMachineDisabled(89,false, ValueType.value_bit),
		ChatToMachineUsed(90,false, ValueType.value_bit),
		RemoteRebootReconnect(91,true, ValueType.value_bit),
		RemoteAccessWizardUsed(92,false, ValueType.value_bit),
		RemoteAccessWizardAccountCreated(93,false, ValueType.value_bit),
		RemoteAccessWizardAccountCreatedVia(94,false, ValueType.value_tinyint),
		RemoteAccessWizardAddedComputerToAccount(95,false, ValueType.value_bit),
		PreferredConnectionMode(96,false, ValueType.value_tinyint),
		UseOldPresentationMode(97,false, ValueType.value_bit),
		UDPLocalNAT(98,true, ValueType.value_tinyint),
		UDPRemoteNAT(99,true, ValueType.value_tinyint),
		UDPPingVersion(100,true, ValueType.value_tinyint),
		UDPExternalPort(101,true, ValueType.value_smallint),
		LocalScreenWidth(102,false, ValueType.value_smallint),
		LocalScreenHeight(103,false, ValueType.value_smallint),
		AndroidModel(104,false, ValueType.value_varchar1000),
		UseUDP(105, true, ValueType.value_bit),
		UDPoverLAN(106, true, ValueType.value_bit),
		BandWidth(107,true, ValueType.value_int),
		Latency(108,true, ValueType.value_smallint),
		Platform(109,false, ValueType.value_char2),
		RDPSession(110, true, ValueType.value_bit),
		OSType( 111, false, ValueType.value_tinyint),
		UDPHeartbeatLost(112,true, ValueType.value_bit),
		PassiveConnectionType(113, true, ValueType.value_tinyint),
		PresAutostart(114,false, ValueType.value_bit),
		MachineIdentifier(115,true, ValueType.value_varchar1000),
		MaxUDPPunches(116, true, ValueType.value_tinyint),
		ScamBlockerResult(117, true, ValueType.value_tinyint),
		SendFileNumberOfFiles(118,true, ValueType.value_int),
		ClientTabsEnabled(119,false, ValueType.value_bit),
		SdkSupportedAppIdentifier(120,true, ValueType.value_varchar1000),
		SdkToken(121,true, ValueType.value_varchar1000),
		SupporterAccountID(122,true, ValueType.value_int)
		;

		/** The ID of the field. */
		private int id;
		/**
		 * Records whether the field belongs to a session or to the whole machine.
		 */
		private boolean sessionLevel;
		private ValueType valueType;

		/**
		 * Create new StatisticField
		 * @param id id of the field
		 * @param sessionLevel flag definies of it is field at session level (or not and it is then global one)
		 * @param valueType value type for sending field
		 */
		StatisticField(int id, boolean sessionLevel, ValueType valueType) {
			this.id = id;
			this.sessionLevel = sessionLevel;
			this.valueType = valueType;
		}

		/**
		 * Returns the declared id, not the ordinal, so reordering constants leaves the reported
		 * ids unchanged.
		 */
		public int getId() {
			return id;
		}
	}

	public void setStatistic(StatisticField field, long value) {
		// Session-level numeric report tagged with the id captured at construction.
		InterProcessGUIConnector.reportSessionStatistic(sessionId, field, value);
	}

	public void setStatistic(StatisticField field, boolean value) {
		// Uses the same 1L/0L mapping as the static boolean overload, but tags the value with this
		// session.
		InterProcessGUIConnector.reportSessionStatistic(sessionId, field, value ? 1L : 0L);
	}

	public void setStatistic(StatisticField field, String value) {
		// Session-level text report; the value is passed through without trimming.
		InterProcessGUIConnector.reportSessionStatistic(sessionId, field, value);
	}
}
