package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A price level of a product: a named price that applies from a minimum amount on, mapped to "level_"-prefixed JSON keys.
 */
public class Level {

    private String uxid = "";
    private String name = "";
    private double amount = 0;
    private double price = 0;

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Level(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("level_uxid", uxid);
            name = job.optString("level_name", name);
            amount = job.optDouble("level_amount", amount);
            price = job.optDouble("level_price", price);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("level_uxid", uxid);
            jo.put("level_name", name);
            jo.put("level_amount", amount);
            jo.put("level_price", price);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getName() { return name; }
    public double getAmount() { return amount; }
    public double getPrice() { return price; }
}
