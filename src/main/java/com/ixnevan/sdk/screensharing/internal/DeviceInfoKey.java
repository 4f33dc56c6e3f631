/*
 * Enumerates device properties, each bound to a lowercase string key returned by getKey; keys can
 * differ from constant names, for example Model maps to modelname and ScreenDPI to dpi.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum DeviceInfoKey
{
	// @formatter:off
  Hostname("hostname"),
  Model("modelname"),
  OS("os"),
  OSVersion("osversion"),
  Manufacturer("manufacturer"),
  IMEI("imei"),
  SerialNumber("serialnumber"),
  ScreenResolutionWidth("resolutionwidth"),
  ScreenResolutionHeight("resolutionheight"),
  ScreenDPI("dpi"),
  Language("language"),
  UUID("uuid");
  
  private final String key;
  
  private DeviceInfoKey(String name)
  {
    this.key = name;
  }

  public String getKey()
  {
    return this.key;
  }
}
