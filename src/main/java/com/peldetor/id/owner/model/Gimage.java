package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image found by an image search, mapped to "gimage_"-prefixed JSON keys.
 */
public class Gimage {

    private String uxid = "";
    private String url = "";

    public Gimage() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Gimage(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("gimage_uxid", uxid);
            url = job.optString("gimage_url", url);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("gimage_uxid", uxid);
            jo.put("gimage_url", url);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getUrl() { return url; }
}
