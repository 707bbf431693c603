package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cashbox (cash drawer or bank account) that money flows through, mapped to "cashbox_"-prefixed JSON keys.
 */
public class Cashbox {

    private String uxid = "";
    private String name = "";

    public Cashbox() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Cashbox(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("cashbox_uxid", uxid);
            name = job.optString("cashbox_name", name);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cashbox_uxid", uxid);
            jo.put("cashbox_name", name);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getName() { return name; }
}
