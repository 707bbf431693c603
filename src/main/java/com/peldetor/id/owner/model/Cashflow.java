package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One money movement in a cashbox, mapped to "cashflow_"-prefixed JSON keys.
 */
public class Cashflow {

    private String uxid = "";

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Cashflow(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("cashflow_uxid", uxid);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cashflow_uxid", uxid);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
}
