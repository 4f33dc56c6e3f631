package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DeviceInfoCollector implements DeviceInfoProvider {

    /**
     * The map of device information items.
     */
    protected final Map<DeviceInfoKey, DeviceInfoItem> items;
    
    /**
     * Public constructor parsing and caching the device info items.
     */
    public DeviceInfoCollector() {
        // Every value is read once here; later calls to getItem and getDeviceInfoItems return
        // these cached values and never read the device again.
        this.items = new HashMap<DeviceInfoKey, DeviceInfoItem>(DeviceInfoKey.values().length);
        items.put(DeviceInfoKey.Hostname, getHostname());
        items.put(DeviceInfoKey.Model, getModel());
        items.put(DeviceInfoKey.OS, getOs());
        items.put(DeviceInfoKey.OSVersion, getOsVersion());
        items.put(DeviceInfoKey.Manufacturer, getManufacturer());
        // getImei and getUuid may return null, and so may getHostname; such keys map to null and
        // are left out by getDeviceInfoItems.
        items.put(DeviceInfoKey.IMEI, getImei());
        items.put(DeviceInfoKey.SerialNumber, getSerialNumber());
        DeviceInfoItem[] screenResolution = getScreenResolution();
        // Index 0 is the width and index 1 the height, matching the array order in
        // getScreenResolution.
        items.put(DeviceInfoKey.ScreenResolutionWidth, screenResolution[0]);
        items.put(DeviceInfoKey.ScreenResolutionHeight, screenResolution[1]);
        items.put(DeviceInfoKey.ScreenDPI, getScreenDpi());
        items.put(DeviceInfoKey.Language, getLanguage());
        items.put(DeviceInfoKey.UUID, getUuid());
    }
    
    @Override
    public List<DeviceInfoItem> getDeviceInfoItems() {
        final DeviceInfoKey[] keys = DeviceInfoKey.values();
        final List<DeviceInfoItem> list = new LinkedList<DeviceInfoItem>();
        // Items follow DeviceInfoKey declaration order, not insertion order, because the HashMap
        // has no order of its own.
        for (int i = 0; i < keys.length; ++i) {
            final DeviceInfoItem item = getItem(keys[i]);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Returns the requested device info item.
     *
     * @param key the key of the item to retrieve
     * @return a {@link DeviceInfoItem}, or null if the info item is not available
     */
    public DeviceInfoItem getItem(DeviceInfoKey key) {
        return items.get(key);
    }

    /**
     * Returns the device hostname.
     *
     * @return the hostname, or null if not available
     */
    protected DeviceInfoItem getHostname() {
        // Only the first output line is used; no output, or a null result, gives a null item.
        List<String> lines = HelperFuncs.runCommandLines("getprop net.hostname");
        return lines != null && lines.size() > 0 ? new DeviceInfoItem(DeviceInfoKey.Hostname, lines.get(0)) : null;
    }

    /**
     * Returns the device model.
     *
     * @return the model name
     */
    protected DeviceInfoItem getModel() {
        return new DeviceInfoItem(DeviceInfoKey.Model, Build.MODEL);
    }

    /**
     * Returns the operating system (Android or BlackBerry).
     *
     * @return the os name
     */
    protected DeviceInfoItem getOs() {
        // A JVM that reports os.name "qnx" is reported as BlackBerry; anything else as Android.
        String os = "qnx".equalsIgnoreCase(System.getProperty("os.name")) ? "BlackBerry" : "Android"; 
        return new DeviceInfoItem(DeviceInfoKey.OS, os);
    }

    /**
     * Returns the operating system version.
     *
     * @return the os version
     */
    protected DeviceInfoItem getOsVersion() {
        return new DeviceInfoItem(DeviceInfoKey.OSVersion, Build.VERSION.RELEASE);
    }

    /**
     * Returns the device manufacturer.
     *
     * @return the manufacturer name
     */
    protected DeviceInfoItem getManufacturer() {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer == null || manufacturer.length() == 0) {
            // An empty or null manufacturer falls back to the brand.
            manufacturer = Build.BRAND;
        }
        return new DeviceInfoItem(DeviceInfoKey.Manufacturer, manufacturer);
    }

    /**
     * Returns the device IMEI.
     *
     * @return the device IMEI, or null if not available
     */
    protected DeviceInfoItem getImei() {
        Object manager = ContextHelper.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager instanceof TelephonyManager) {
            final String deviceId = ((TelephonyManager) manager).getDeviceId();
            if (deviceId != null) {
                return new DeviceInfoItem(DeviceInfoKey.IMEI, deviceId);
            }
        }
        return null;
    }

    /**
     * Returns the device serial number.
     *
     * @return the serial number
     */
    protected DeviceInfoItem getSerialNumber() {
        return new DeviceInfoItem(DeviceInfoKey.SerialNumber, Build.SERIAL);
    }

    /**
     * Returns the currently effective screen resolution in pixels.
     *
     * @return the device effective screen resolution in pixels
     */
    protected DeviceInfoItem[] getScreenResolution() {
        final Point screenSizeInPixel = DisplayHelper.getInstance().getRealScreenSize(ContextHelper.getContext());
        // ensure width > height
        if (screenSizeInPixel.x < screenSizeInPixel.y) {
            final int tmp = screenSizeInPixel.x;
            screenSizeInPixel.x = screenSizeInPixel.y;
            screenSizeInPixel.y = tmp;
        }
        return new DeviceInfoItem[] { // order is important!
                new DeviceInfoItem(DeviceInfoKey.ScreenResolutionWidth, screenSizeInPixel.x),
                new DeviceInfoItem(DeviceInfoKey.ScreenResolutionHeight, screenSizeInPixel.y) };
    }

    /**
     * Returns the current DPI.
     *
     * @return the current DPI
     */
    protected DeviceInfoItem getScreenDpi() {
        return new DeviceInfoItem(DeviceInfoKey.ScreenDPI, DisplayHelper.getInstance().getScreenDensity());
    }

    /**
     * Returns the display language.
     *
     * @return the current display language
     */
    protected DeviceInfoItem getLanguage() {
        return new DeviceInfoItem(DeviceInfoKey.Language, Locale.getDefault().getLanguage());
    }

    /**
     * Returns the UUID.
     *
     * @return the UUID
     */
    protected DeviceInfoItem getUuid() {
        final String uuid = Settings.Secure.getString(ContextHelper.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return uuid == null ? null : new DeviceInfoItem(DeviceInfoKey.UUID, uuid);
    }
    

}
