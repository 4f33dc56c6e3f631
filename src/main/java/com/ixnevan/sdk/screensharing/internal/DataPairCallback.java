package com.ixnevan.sdk.screensharing.internal;

/**
 * Delivers two byte arrays together in one call.
 */
public interface DataPairCallback {
    /**
     * @param data0 byte array
     * @param data1 byte array
     */
    public void onDataPair(byte[] data0, byte[] data1);
}
