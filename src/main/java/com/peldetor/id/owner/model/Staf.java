package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A staff member, mapped to "staf_"-prefixed JSON keys.
 */
public class Staf {

    private String uxid = "";
    private String realname = "";

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Staf(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("staf_uxid", uxid);
            realname = job.optString("staf_realname", realname);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("staf_uxid", uxid);
            jo.put("staf_realname", realname);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getRealname() { return realname; }
}
