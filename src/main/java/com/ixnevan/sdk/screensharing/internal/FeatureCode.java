/*
 * Named integer codes, grouped by name prefix, each exposing its value through getCode. Values
 * repeat across groups: MA_NAME, MP_PID and MWC_SSID are all 1, so a code identifies a constant
 * only together with its group. The nested AppType holds two byte codes of its own.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum FeatureCode {
	MODULE_ALL_NO_FEATURES(0),
	/**
	 * This group is the only one written in hex; the trailing comments give the same values in
	 * decimal.
	 */
	MM_CPUUSAGE(0x3E9), 					// 1001
	MM_CPUFREQUENCY(0x3EA), 				// 1002
	MM_BATTERYLEVEL(0x7D1), 				// 2001
	MM_BATTERYCHARGINGSTATE(0x7D2), 		// 2002
	MM_BATTERYTEMPERATURE(0x7D3), 			// 2003
	MM_RAMUSAGE(0xBB9), 					// 3001
	MM_WIFIENABLED(0xFA1), 					// 4001
	MM_WIFIIPADDRESS(0xFA2), 				// 4002
	MM_WIFISSID(0xFA3), 					// 4003
	MM_WIFIMACADDRESS(0xFA4), 				// 4004
	MM_DISKUSAGEINTERNAL(0x1389), 			// 5001
	MM_DISKUSAGEEXTERNAL(0x138A), 			// 5002
	MM_EXTERNALDISKMOUNTED(0x138B), 		// 5003
	MM_BLUETOOTHENABLED(0x1771), 			// 6001
	
	MA_NAME(1),
	MA_INSTALL_DATE(2),
	MA_UPDATE_DATE(3),
	MA_VERSION_CODE(4),
	MA_VERSION_NAME(5),
	MA_SIZE(6),
	MA_CODE_SIZE(7),
	MA_DATA_SIZE(8),
	MA_CACHE_SIZE(9),
	MA_FUNC_GETICON(51),
	MA_FUNC_INSTALL_APP(52),
	MA_FUNC_REMOVE_APPS(53),
	
	MP_PID(1),
	MP_NAME(2),
	MP_MEMORY_USED(3),
	MP_SERVICE_COUNT(4),
	MP_TYPE(6),
	MP_STARTTIME(7),
	MP_FUNC_GETICON(51),
	MP_FUNC_STOPPROCESSES(52),
	MP_FUNC_UPDATEINTERVAL(53),
	
	MWC_SSID(1),
	MWC_ENCRYPTION_TYPE(2),
	MWC_PASSWORD(3),
	MWC_IDENTIFIER(4),
	MWC_ANY(20),
	MWC_OPEN(21),
	MWC_WEP(22),
	MWC_WPA_WPA2_PSK(23),
	MWC_GET_WIFI_CONFIGURATIONS(101),
	MWC_ADD_WIFI_CONFIGURATION(102),
	MWC_CHANGE_WIFI_CONFIGURATION(103),
	MWC_REMOVE_WIFI_CONFIGURATION(104),
	MWC_MONITOR_CONFIGURATIONS(105),
	
	MSL_LOGLEVEL(1),
	MSL_PID(2),
	MSL_MSG(3),
	MSL_TIMESTAMP(4),
	MSL_PROCESSNAME(5),
	
	MMC_ACCOUNT_TYPE(1),
	MMC_ADDRESS(2),
	MMC_ACCOUNT_NAME(3),
	MMC_IN_AUTH(4),
	MMC_IN_HOSTNAME(5),
	MMC_IN_USERNAME(6),
	MMC_IN_USERPW(7),
	MMC_IN_PORT(8),
	MMC_IN_USESSL(9),
	MMC_OUT_AUTH(10),
	MMC_OUT_HOSTNAME(11),
	MMC_OUT_USERNAME(12),
	MMC_OUT_USERPW(13),
	MMC_OUT_PORT(14),
	MMC_OUT_USESSL(15),
	
	MMC_EMAILAUTH_NONE(30),
	MMC_EMAILAUTH_PASSWORD(31),
	MMC_EMAILAUTH_CRAMMD5(32),
	MMC_EMAILAUTH_NTLM(33),
	MMC_EMAILAUTH_HTTPMD5(34),
	MMC_POP(50),
	MMC_IMAP(51),
	MMC_GET_MAIL_CONFIGURATIONS(101),
	MMC_ADD_MAIL_CONFIGURATION(102),
	MMC_CHANGE_MAIL_CONFIGURATION(103),
	MMC_REMOVE_MAIL_CONFIGURATION(104),
	
	MEC_EMAILADDRESS(1),
	MEC_HOSTADDRESS(2),
	MEC_USERNAME(3),
	MEC_USERPW(4),
	MEC_USESSL(5),
	MEC_DOMAIN(6),
	MEC_GET_EXCHANGE_CONFIGURATIONS(101),
	MEC_ADD_EXCHANGE_CONFIGURATION(102),
	MEC_CHANGE_EXCHANGE_CONFIGURATION(103),
	MEC_REMOVE_EXCHANGE_CONFIGURATION(104),
	
	MC_NONE(0),
	MC_EXTENDED_CLIPBOARD(1),
	
	MS_NONE(0),
	MS_CAN_CONTROL(1);
	
	/**
	 * Not unique across constants. A scan of values() by code would match the first declared
	 * constant with that value, e.g. 101 gives MWC_GET_WIFI_CONFIGURATIONS before
	 * MMC_GET_MAIL_CONFIGURATIONS.
	 */
	private final int code;
	
	FeatureCode(int code) {
		this.code = code;
	}
	
	public int getCode(){ return code; }
	
	public static enum AppType {
		System((byte)0), 
		Installed((byte)1); 
		
		private final byte code;
		/**
		 * Takes an int and narrows it to a byte. The constants pass values already cast to byte,
		 * so nothing is lost in the narrowing.
		 */
		AppType(int code) {
			this.code = (byte)code;
		}
		
		public final byte getCode() {
			return code;
		}
	}
	
	
}
