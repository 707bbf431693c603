package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An expiry date noted for a product, mapped to "exp_"-prefixed JSON keys.
 */
public class Exp {

    private String uxid = "";
    private String product_image = "";
    private String product_name = "";
    private String product_code = "";
    private String color = "";
    private int timestamp = 0;

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Exp(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("exp_uxid", uxid);
            product_image = job.optString("exp_product_image", product_image);
            product_name = job.optString("exp_product_name", product_name);
            product_code = job.optString("exp_product_code", product_code);
            color = job.optString("exp_color", color);
            timestamp = job.optInt("exp_timestamp", timestamp);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("exp_uxid", uxid);
            jo.put("exp_product_image", product_image);
            jo.put("exp_product_name", product_name);
            jo.put("exp_product_code", product_code);
            jo.put("exp_color", color);
            jo.put("exp_timestamp", timestamp);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getProductImage() { return product_image; }
    public String getProductName() { return product_name; }
    public String getProductCode() { return product_code; }
    public String getColor() { return color; }
    public int getTimestamp() { return timestamp; }
}
