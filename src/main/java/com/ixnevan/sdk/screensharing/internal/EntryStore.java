/*
 * Keeps StoreEntry objects keyed by their own getKey value and turns all of them, or a chosen
 * subset, into a JSON object of key to entry JSON.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class EntryStore {
    private Map<String, StoreEntry> entries = new HashMap<String, StoreEntry>();

    public void add(StoreEntry entry) {
        // Adding an entry whose key already exists replaces the earlier entry.
        entries.put(entry.getKey(), entry);
    }

    public StoreEntry get(String key) {
        return entries.get(key);
    }

    public Set<String> getKeys() {
        // Returns the map's live key view, so later add, remove or clear calls show through it.
        return entries.keySet();
    }

    public void remove(String key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : entries.keySet()) {
            result.put(key, entries.get(key).toJson());
        }
        return result;
    }

    /**
     * Keys in the list that have no entry are skipped, and a repeated key just writes the same
     * value again.
     */
    public JSONObject toJson(List<String> executables) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : executables) {
            StoreEntry value = entries.get(key);
            if (value != null) {
                result.put(key, value.toJson());
            }
        }
        return result;
    }

}
