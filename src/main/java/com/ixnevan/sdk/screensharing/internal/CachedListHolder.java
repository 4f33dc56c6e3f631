/*
 * Holds one lazily created, process-wide provider from ConFactory and forwards device info
 * requests to it. reset drops both the delegate and the instance. An old reference then returns
 * null from getDeviceInfoItems, while the next getInstance builds a fresh delegate.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.List;

public class CachedListHolder implements DeviceInfoProvider {

    private static CachedListHolder instance = null;

    private DeviceInfoProvider delegate = null;

    //hidden constructor
    private CachedListHolder() {
        delegate = ConFactory.create();
    }

    public static CachedListHolder getInstance() {
        if (null == instance){
            instance = new CachedListHolder();
        }
        return instance;
    }

    public static void reset (){


        if (null != instance){
             instance.clearDelegate();
        }
        instance = null;

    }

    private void clearDelegate(){
        this.delegate = null;
    }

    @Override
    public List<DeviceInfoItem> getDeviceInfoItems() {

        if (null == delegate){
            return null;
        }
        else{
            return delegate.getDeviceInfoItems();
        }
    }
}
