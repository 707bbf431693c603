package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A data file kept for the outlet, mapped to "fdata_"-prefixed JSON keys.
 */
public class Fdata {

    private String id = "";
    private String name = "";
    private String space = "";
    private int timestamp = 0;

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Fdata(String data) {
        try {
            JSONObject job = new JSONObject(data);
            id = job.optString("fdata_id", id);
            name = job.optString("fdata_name", name);
            space = job.optString("fdata_space", space);
            timestamp = job.optInt("fdata_timestamp", timestamp);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("fdata_id", id);
            jo.put("fdata_name", name);
            jo.put("fdata_space", space);
            jo.put("fdata_timestamp", timestamp);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getSpace() { return space; }
    public int getTimestamp() { return timestamp; }
}
