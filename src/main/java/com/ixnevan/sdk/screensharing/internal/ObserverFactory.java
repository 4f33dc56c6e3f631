/*
 * Provides system-information observers on demand and lists which info streams the device
 * supports. The constructor fixes the feature codes, adding Bluetooth only when the package
 * manager reports that hardware, and maps each code to a SystemInfoType. createStream builds
 * observers lazily, one per group of related types, and they are shared until clearStreams
 * releases and drops them all; getStream only returns what createStream already built. The stream
 * methods are synchronized on the factory so creation and release do not interleave.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.pm.PackageManager;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.List;

class ObserverFactory
  implements StreamProvider
{
  private CpuObserver cpuObserver = null;
  private BatteryObserver batteryObserver = null;
  private RamUsageMonitor ramMonitor = null;
  private WifiObserver wifiObserver = null;
  private BluetoothEnabledObserver bluetoothObserver = null;
  private DiskUsageObserver diskObserver = null;
  private ExternalDiskObserver externalDiskObserver = null;
  /**
   * Capacity 14 covers the thirteen fixed codes plus the optional Bluetooth one.
   */
  private final ArrayList<FeatureCode> featureCodes = new ArrayList<FeatureCode>(14);
  /**
   * Same entries as featureCodes, translated through SystemInfoType.fromCode, used by
   * isStreamActive.
   */
  private final List<SystemInfoType> supportedTypes;
  
  public ObserverFactory() {
    super();
    this.featureCodes.add(FeatureCode.MM_CPUUSAGE);
    this.featureCodes.add(FeatureCode.MM_CPUFREQUENCY);
    this.featureCodes.add(FeatureCode.MM_BATTERYLEVEL);
    this.featureCodes.add(FeatureCode.MM_BATTERYCHARGINGSTATE);
    this.featureCodes.add(FeatureCode.MM_BATTERYTEMPERATURE);
    this.featureCodes.add(FeatureCode.MM_RAMUSAGE);
    this.featureCodes.add(FeatureCode.MM_WIFIENABLED);
    this.featureCodes.add(FeatureCode.MM_WIFIIPADDRESS);
    this.featureCodes.add(FeatureCode.MM_WIFIMACADDRESS);
    this.featureCodes.add(FeatureCode.MM_WIFISSID);
    this.featureCodes.add(FeatureCode.MM_DISKUSAGEINTERNAL);
    this.featureCodes.add(FeatureCode.MM_DISKUSAGEEXTERNAL);
    this.featureCodes.add(FeatureCode.MM_EXTERNALDISKMOUNTED);
    PackageManager pm = ContextHelper.getContext().getPackageManager();
    // Devices without the bluetooth system feature never list BluetoothEnabled, so isStreamActive
    // reports false for it there.
    if (pm.hasSystemFeature("android.hardware.bluetooth")) {
      this.featureCodes.add(FeatureCode.MM_BLUETOOTHENABLED);
    }
    this.supportedTypes = new ArrayList<SystemInfoType>(this.featureCodes.size());
    for (int i = 0; i < this.featureCodes.size(); i++)
      this.supportedTypes.add(SystemInfoType.fromCode((this.featureCodes.get(i)).getCode()));
  }

  @Override
  public ArrayList<FeatureCode> getStreams() {
    // Returns the internal list, not a copy, so a caller that modifies it changes the codes this
    // factory advertises.
    return this.featureCodes;
  }

  @Override
  public boolean isStreamActive(SystemInfoType type) {
    // Reports whether the type is supported on this device, not whether an observer for it is
    // running.
    return this.supportedTypes.contains(type);
  }

  @Override
  public synchronized ObserverBase getStream(SystemInfoType streamType) {
    switch (streamType) {
    case CpuFrequency:
    case CpuUsage:
      return this.cpuObserver;
    case BatteryChargingState:
    case BatteryLevel:
    case BatteryTemperature:
      return this.batteryObserver;
    case RamUsage:
      return this.ramMonitor;
    case WifiEnabled:
    case WifiIpAddress:
    case WifiMacAddress:
    case WifiSSID:
      return this.wifiObserver;
    case BluetoothEnabled:
      return this.bluetoothObserver;
    case DiskUsageExternal:
    case DiskUsageInternal:
      return this.diskObserver;
    case ExternalDiskMounted:
      return this.externalDiskObserver;
    }
    Logging.warning("ObserverFactoryBasic", "MonitorType " + streamType.name() + " not supported");
    return null;
  }

  @Override
  public synchronized ObserverBase createStream(SystemInfoType streamType, MessageListener listener) {
    switch (streamType) {
    case CpuFrequency:
    case CpuUsage:
      if (this.cpuObserver == null)
        this.cpuObserver = new CpuObserver(listener);
      return this.cpuObserver;
    case BatteryChargingState:
    case BatteryLevel:
    case BatteryTemperature:
      if (this.batteryObserver == null)
        this.batteryObserver = new BatteryObserver(listener);
      return this.batteryObserver;
    case RamUsage:
      if (this.ramMonitor == null)
        this.ramMonitor = new RamUsageMonitor(listener);
      return this.ramMonitor;
    case WifiEnabled:
    case WifiIpAddress:
    case WifiMacAddress:
    case WifiSSID:
      if (this.wifiObserver == null)
        this.wifiObserver = new WifiObserver(listener);
      return this.wifiObserver;
    case BluetoothEnabled:
      if (this.bluetoothObserver == null)
        this.bluetoothObserver = new BluetoothEnabledObserver(listener);
      return this.bluetoothObserver;
    case DiskUsageExternal:
    case DiskUsageInternal:
      if (this.diskObserver == null)
        this.diskObserver = new DiskUsageObserver(listener);
      return this.diskObserver;
    case ExternalDiskMounted:
      if (this.externalDiskObserver == null)
        this.externalDiskObserver = new ExternalDiskObserver(listener);
      return this.externalDiskObserver;
    }
    Logging.warning("ObserverFactoryBasic", "MonitorType " + streamType.name() + " not supported");
    return null;
  }

  @Override
  public synchronized void clearStreams()
  {
    // Each observer is released before its field is nulled, so a later createStream builds a fresh
    // instance with its new listener.
    if (this.cpuObserver != null)
      this.cpuObserver.release();
    this.cpuObserver = null;
    if (this.batteryObserver != null)
      this.batteryObserver.release();
    this.batteryObserver = null;
    if (ObserverFactory.this.ramMonitor != null)
      ObserverFactory.this.ramMonitor.release();
    ObserverFactory.this.ramMonitor = null;
    if (this.wifiObserver != null)
      this.wifiObserver.release();
    this.wifiObserver = null;
    if (this.bluetoothObserver != null)
      this.bluetoothObserver.release();
    this.bluetoothObserver = null;
    if (this.diskObserver != null)
      this.diskObserver.release();
    this.diskObserver = null;
    if (this.externalDiskObserver != null)
      this.externalDiskObserver.release();
    this.externalDiskObserver = null;
  }
}
