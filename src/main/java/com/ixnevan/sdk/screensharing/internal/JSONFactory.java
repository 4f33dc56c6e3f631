package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFactory
{
  /**
   * Returns null if either argument is null or a put fails; a list value becomes a JSON array,
   * anything else is stored directly.
   */
  public static final JSONObject createMonitorData(SystemInfoType info, TypedValue value)
  {
    JSONObject data = null;
    if ((info == null) || (value == null)) {
      return null;
    }
    data = new JSONObject();
    try
    {
      data.put("timestamp", System.currentTimeMillis());
      data.put("monitor", info.getCode());
      data.put("type", value.getType().getId());
      if (value.isArray()) {
        data.put("value", new JSONArray(value.getValue()));
      } else {
        data.put("value", value.getValue());
      }
    }
    catch (JSONException e)
    {
      data = null;
      Logging.error("JSONFactory", "createJSONData: creation failed because of jsonexception");
    }
    return data;
  }
  
  /**
   * A null map gives an empty object, not null. Keys are enum names; entries with null values are
   * skipped, since JSONObject.put with null would remove the key.
   */
  public static final JSONObject createJsonFromMap(HashMap<FeatureCode, Object> map)
    throws JSONException
  {
    JSONObject json = new JSONObject();
    if (map == null) {
      Logging.error("JSONFactory", "createJSONData: creation failed because of null parameter");
    } else {
      for (FeatureCode key : map.keySet())
      {
        Object value = map.get(key);
        if (value != null) {
          json.put(key.name(), value);
        }
        else {
          Logging.warning("JSONFactory", "createJSONData: could not JSON data - value is null");
        }
      }
    }
    return json;
  }
  
  /**
   * Null list gives null; null items are skipped, and an item whose put fails is skipped without
   * stopping the loop.
   */
  public static final JSONObject createJsonFromNamedValues(List<DeviceInfoItem> list)
  {
    JSONObject data = null;
    if (list == null) {
      return null;
    }
    data = new JSONObject();
    for (DeviceInfoItem value : list) {
      if (value != null) {
        try
        {
          data.put(value.getKey(), value.getValue());
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    return data;
  }
  
  /**
   * Entries are keyed by their uid, so two entries with the same uid keep only the last one. Only
   * requested fields are written; requestedFeatures must be non-null.
   */
  public static final JSONObject createJsonFromLogEntries(List<FeatureCode> requestedFeatures, List<SystemLogEntry> entries)
  {
    JSONObject data = null;
    if (entries == null) {
      return null;
    }
    boolean isLogLevelRequested = requestedFeatures.contains(FeatureCode.MSL_LOGLEVEL);
    
    boolean isPIDRequested = requestedFeatures.contains(FeatureCode.MSL_PID);
    
    boolean isMsgRequested = requestedFeatures.contains(FeatureCode.MSL_MSG);
    
    boolean isTimestampRequested = requestedFeatures.contains(FeatureCode.MSL_TIMESTAMP);
    
    boolean isProcessNameRequested = requestedFeatures.contains(FeatureCode.MSL_PROCESSNAME);
    
    Iterator<SystemLogEntry> it = entries.iterator();
    data = new JSONObject();
    while (it.hasNext())
    {
      SystemLogEntry entry = it.next();
      if (entry != null)
      {
        JSONObject entryData = new JSONObject();
        try
        {
          if (isLogLevelRequested) {
            entryData.put(FeatureCode.MSL_LOGLEVEL.name(), entry.getLogLevel().getCode());
          }
          if (isPIDRequested) {
            entryData.put(FeatureCode.MSL_PID.name(), entry.getProcessId());
          }
          if (isMsgRequested) {
            entryData.put(FeatureCode.MSL_MSG.name(), entry.getMessage());
          }
          if (isTimestampRequested) {
            entryData.put(FeatureCode.MSL_TIMESTAMP.name(), entry.getTimestamp());
          }
          if (isProcessNameRequested) {
            entryData.put(FeatureCode.MSL_PROCESSNAME.name(), entry.getProcessName());
          }
          data.put(String.valueOf(entry.getUid()), entryData);
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
      }
    }
    return data;
  }
  
  public static final JSONObject createWifiConfigJson(WifiNetwork network)
  {
    JSONObject json = null;
    if (network != null)
    {
      json = new JSONObject();
      try
      {
        // The network id is written as a string, not a number.
        json.put(FeatureCode.MWC_IDENTIFIER.name(), String.valueOf(network.getNetworkId()));
        
        json.put(FeatureCode.MWC_SSID.name(), network.getSsid());
        
        json.put(FeatureCode.MWC_ENCRYPTION_TYPE.name(), network.getEncryption().getCode());
      }
      catch (JSONException e)
      {
        Logging.error("JSONFactory", "JSONException in createJSONWifiConfiguration(): " + e.getMessage());
        
        json = null;
      }
    }
    return json;
  }

  /**
   * Null gives null; null elements are kept as JSON nulls in the array.
   */
  public static final JSONArray createJsonArray(JSONObject[] array)
  {
    JSONArray data = null;
    if (array == null) {
      return null;
    }
    data = new JSONArray();
    for (int i = 0; i < array.length; i++) {
      data.put(array[i]);
    }
    return data;
  }
  
  public static final JSONArray toJsonArray(List<?> list)
  {
    JSONArray data = null;
    if (list == null) {
      return null;
    }
    data = new JSONArray();
    for (Object value : list) {
      data.put(value);
    }
    return data;
  }
}
