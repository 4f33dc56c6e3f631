package com.ixnevan.sdk.screensharing.internal;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an EntryStore: its key and a value per feature code. A feature put with null stays
 * in the fields but is left out of the JSON.
 */
class StoreEntry {
    private final String key;
    private final HashMap<FeatureCode, Object> fields;

    public StoreEntry(String key, int featureCount) {
        this.key = key;
        // featureCount only sizes the map at first; more features than that can still be put.
        this.fields = new HashMap<FeatureCode, Object>(featureCount);
    }

    public String getKey() {
        return key;
    }

    public void put(FeatureCode feature, Object value) {
        fields.put(feature, value);
    }

    /**
     * Returns the map itself, not a copy, so changes made through it show up in toJson.
     */
    public HashMap<FeatureCode, Object> getFields() {
        return fields;
    }

    public JSONObject toJson() throws JSONException {
        return JSONFactory.createJsonFromMap(fields);
    }
}
