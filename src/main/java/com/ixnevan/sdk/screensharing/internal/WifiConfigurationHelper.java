/*
 * Reads, adds, updates and removes saved Wi-Fi networks through the system WifiManager, converting
 * between its WifiConfiguration objects and the program's WifiNetwork. Every public method except
 * getSecurityType fetches the "wifi" service via ContextHelper and returns null or false when it
 * isn't a WifiManager. Writes go through toWifiConfiguration, which quotes the SSID and password
 * and sets allowed algorithms and ciphers from the security type. Reads map back through
 * getSecurityType.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class WifiConfigurationHelper {
	/**
	 * Returns null when the service or the saved list is missing. It skips null entries and
	 * entries without an SSID, so the result can be shorter than the system list.
	 */
	public final static List<WifiNetwork> getConfigurations(){
		List<WifiNetwork> networks = null;
		Object obj =ContextHelper.getSystemService("wifi");
		if(obj instanceof WifiManager){
			WifiManager manager = (WifiManager)obj;
			List<WifiConfiguration> configs = manager.getConfiguredNetworks();
			if(configs == null){
				Logging.error("WifiConfigurationHelper", "getConfiguredNetworks returned null!");
			}else{
				networks = new ArrayList<WifiNetwork>(configs.size());
				for(WifiConfiguration config : configs){
					if(config == null || config.SSID == null){
						Logging.warning("WifiConfigurationHelper", 
								"getConfigurations(): Skipped invalid Wifi configuration");
					}
					else{
						// Removes every double quote, not just the surrounding pair, so a stored
						// SSID of home wrapped in quotes becomes plain home.
						String ssid = config.SSID.replaceAll("\"", "");
						WifiNetwork network = new WifiNetwork(config.networkId, ssid, 
								getSecurityType(config));
						networks.add(network);
					}
				}
			}			
		}else{
			Logging.error("WifiConfigurationHelper", "getConfigurations: couldn't get wifi service");
		}
		return networks;
	}
	
	public final static boolean addConfiguration(WifiNetwork network){
		WifiConfiguration wcg = toWifiConfiguration(network);
		Object obj = ContextHelper.getSystemService("wifi");
		if(obj instanceof WifiManager){
			WifiManager manager = (WifiManager)obj;
			
			// addNetwork returns -1 on failure. Passing false to enableNetwork leaves other
			// networks enabled, and the method's result is that of saveConfiguration.
			int id = manager.addNetwork(wcg);
			if(id > -1){
				manager.enableNetwork(id, false);
				return manager.saveConfiguration();
			}else{
				Logging.error("WifiConfigurationHelper", "addConfiguration(): addNetwork failed");
				return false;
			}
		}
		return false;
	}
	
	public final static boolean changeConfiguration(WifiNetwork network){
		WifiConfiguration wcg = toWifiConfiguration(network);
		Object obj = ContextHelper.getSystemService("wifi");
		
		if(obj instanceof WifiManager){
			WifiManager manager = (WifiManager)obj;
			
			// updateNetwork finds the entry by networkId, which toWifiConfiguration copies only
			// when the network's id is non-negative.
			int id = manager.updateNetwork(wcg);
			if(id > -1){
				manager.enableNetwork(id, false);
				return manager.saveConfiguration();
			}else{
				Logging.error("WifiConfigurationHelper", "changeConfiguration(): updateNetwork failed");
				return false;
			}
		}
		return false;
	}
	
	public final static boolean removeConfiguration(int configID){
		Object obj = ContextHelper.getSystemService("wifi");
		if(obj instanceof WifiManager){
			WifiManager manager = (WifiManager)obj;
			return manager.removeNetwork(configID);
		}else{
			return false;
		}
	}
	
	/**
	 * Unlike getConfigurations, returns the SSID as stored by the system, quotes included. Returns
	 * null when the id is negative or unknown, or when the service is missing.
	 */
	public final static String getSSID(int networkId){
		if(networkId < 0){
			Logging.error("WifiConfigurationHelper", "getSSID: id must be non-negative");
			return null;
		}
		Object o = ContextHelper.getSystemService("wifi");
		if(o instanceof WifiManager){
			WifiManager manager = (WifiManager)o;
			List<WifiConfiguration> configs = manager.getConfiguredNetworks();
			if(configs != null){
				for(int i=0; i< configs.size(); i++){
					WifiConfiguration config = configs.get(i);
					if(config.networkId == networkId){
						return config.SSID;
					}
				}
			}
			Logging.warning("WifiConfigurationHelper", "getSSID: id not found");
		}else{
			Logging.error("WifiConfigurationHelper", "getSSID: couldn't get wifi service");
		}
		return null;
	}
	
	private final static WifiConfiguration toWifiConfiguration(WifiNetwork network){
		WifiConfiguration wcg = new WifiConfiguration();
		
		int id = network.getNetworkId();
		if(id >= 0){
			wcg.networkId = id;			
		}
		
		String ssid = network.getSsid();
		if(ssid != null){
			wcg.SSID = quoteSSID(ssid);
		}
		
		// Every network written here is marked hidden, so the system scans for it by name even if
		// it isn't broadcast.
		wcg.hiddenSSID = true;
		wcg.status = WifiConfiguration.Status.ENABLED;
		
		WifiField.Security encryption = network.getEncryption();
		if(encryption != null){
			// For WPA_WPA2_PSK, key management is WPA_PSK only; for Any, both NONE and WPA_PSK are
			// set; for WEP and Open, NONE is set and WPA_PSK cleared. The OPEN and SHARED auth
			// algorithms are set only for Any and WEP.
			boolean wep      = encryption == WifiField.Security.Any || 
							   encryption == WifiField.Security.WEP;
			boolean open     = encryption == WifiField.Security.Any || 
							   encryption == WifiField.Security.WEP;
			boolean wpa      = encryption != WifiField.Security.WPA_WPA2_PSK;
			boolean wpa_psk  = encryption == WifiField.Security.Any || 
							   encryption == WifiField.Security.WPA_WPA2_PSK;
	        
			wcg.allowedAuthAlgorithms.set(AuthAlgorithm.LEAP,false);
	        wcg.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN, wep);
	        wcg.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED, open);
	        
	        wcg.allowedGroupCiphers.set(GroupCipher.TKIP,true);
	        wcg.allowedGroupCiphers.set(GroupCipher.CCMP,true);
	        wcg.allowedGroupCiphers.set(GroupCipher.WEP104,true);
	        wcg.allowedGroupCiphers.set(GroupCipher.WEP40,true);
	        
	        wcg.allowedKeyManagement.set(KeyMgmt.IEEE8021X,false); 
	        wcg.allowedKeyManagement.set(KeyMgmt.NONE,wpa);
	        wcg.allowedKeyManagement.set(KeyMgmt.WPA_EAP,false);
	        wcg.allowedKeyManagement.set(KeyMgmt.WPA_PSK,wpa_psk); 
	        
	        wcg.allowedPairwiseCiphers.set(PairwiseCipher.CCMP,true);
	        wcg.allowedPairwiseCiphers.set(PairwiseCipher.NONE,false);
	        wcg.allowedPairwiseCiphers.set(PairwiseCipher.TKIP,true);

	        wcg.allowedProtocols.set(Protocol.RSN, true);
	        wcg.allowedProtocols.set(Protocol.WPA, true);
		}
		
		// The password goes to preSharedKey for Any and WPA_WPA2_PSK. It also goes into WEP key
		// slot 0 for Any and WEP, so Any fills both.
		if(encryption == WifiField.Security.Any || 
		   encryption == WifiField.Security.WPA_WPA2_PSK){
			String pwd = network.getPassword();
			if(pwd != null){
				wcg.preSharedKey = quoteSSID(pwd);
			}			
		}
		
		if(encryption == WifiField.Security.Any || 
		   encryption == WifiField.Security.WEP){
			String pwd = network.getPassword();
			if(pwd != null){
				// hex keys are used as they are, anything else is quoted
				String newPsk = isHexKey(pwd) ? pwd : quoteSSID(pwd);
				// Only slot 0 is filled, and it is chosen as the transmit key. For example, 1A2B
				// is stored as is, while secret is stored in quotes.
				wcg.wepKeys = new String[]{newPsk, null, null, null};
				wcg.wepTxKeyIndex = 0;
				
			}			
		}
		return wcg;
	}
	
	/**
	 * Adds a quote only at an end that lacks one, so abc gives "abc", and a value already wrapped
	 * in quotes is returned unchanged. Null stays null.
	 */
	private final static String quoteSSID(String ssid){
		if(ssid == null){
			return null;
		}else{
            String retssid = ssid;
            if(!retssid.startsWith("\"")){
                retssid = "\""+retssid;
            }
            if(!retssid.endsWith("\"")){
               	retssid +="\"";
            }
            return retssid;
		}								
	}
	
	/**
	 * Pattern.matches requires the whole string to be hex digits, so 12ab matches but 12ag does
	 * not.
	 */
	private final static boolean isHexKey(String str){
		String regex = "[0-9a-fA-F]+";
		return Pattern.matches(regex, str);
	}
	
	public final static boolean isConnectedTo (int configID){
		Object o = ContextHelper.getSystemService("wifi");
		if(o instanceof WifiManager){
			WifiManager manager = (WifiManager)o;
			WifiInfo info = manager.getConnectionInfo();
			if(info != null){
				// Returns false when the service or the connection info is unavailable.
				return configID == info.getNetworkId();
			}
		}
	    return false;
	}
	
	/**
	 * The checks run in order, so a config allowing WPA_PSK is reported as WPA_WPA2_PSK even if it
	 * also has WEP keys. WPA_EAP or IEEE8021X maps to Any, a WEP key in slot 0 maps to WEP, and
	 * anything else maps to Open.
	 */
	public static WifiField.Security getSecurityType(WifiConfiguration config) {
		if(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)){
			return WifiField.Security.WPA_WPA2_PSK;
		}else if(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || 
				 config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)){
			return WifiField.Security.Any;
		}else if(config.wepKeys[0] != null){
			return WifiField.Security.WEP;
		}else {
			return WifiField.Security.Open;
		}
	}
}
