package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment channel offered for a top-up, mapped to "channel_"-prefixed JSON keys.
 */
public class Channel {

    private String code = "";
    private String name = "";
    private String group = "";

    public Channel() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Channel(String data) {
        try {
            JSONObject job = new JSONObject(data);
            code = job.optString("channel_code", code);
            name = job.optString("channel_name", name);
            group = job.optString("channel_group", group);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("channel_code", code);
            jo.put("channel_name", name);
            jo.put("channel_group", group);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getCode() { return code; }
    public String getName() { return name; }
    public String getGroup() { return group; }
}
