package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product category, mapped to "category_"-prefixed JSON keys.
 */
public class Category {

    private String uxid = "";
    private String name = "";

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Category(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("category_uxid", uxid);
            name = job.optString("category_name", name);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("category_uxid", uxid);
            jo.put("category_name", name);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getName() { return name; }
}
