package com.ixnevan.sdk.screensharing.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map of at most maxSize entries; a put beyond that drops the least recently used entry.
 */
public class BoundedCache<K, V> extends LinkedHashMap<K, V> {

    private final int maxSize;

    public BoundedCache(int maxSize) {
        // true selects access order, so a get also counts as a use and the eldest entry is the
        // least recently used, not the first inserted.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each put; with maxSize 2, a third key evicts the least recently used one.
        return size() > maxSize;
    }
}
