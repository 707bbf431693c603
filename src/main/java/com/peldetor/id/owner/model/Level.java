package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A price level of a product, mapped to "level_"-prefixed JSON keys.
 */
public class Level {

    private double price = 0;

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Level(String data) {
        try {
            JSONObject job = new JSONObject(data);
            price = job.optDouble("level_price", price);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("level_price", price);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public double getPrice() { return price; }
}
