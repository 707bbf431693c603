package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One component of a package product: an item product and how much of it the package holds, mapped to "pack_"-prefixed JSON keys.
 */
public class Pack {

    private String uxid = "";
    private String item_product_name = "";
    private String item_product_unit = "";
    private double item_product_price = 0;
    private double item_product_amount = 0;
    private double item_product_value = 0;

    public Pack() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Pack(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("pack_uxid", uxid);
            item_product_name = job.optString("pack_item_product_name", item_product_name);
            item_product_unit = job.optString("pack_item_product_unit", item_product_unit);
            item_product_price = job.optDouble("pack_item_product_price", item_product_price);
            item_product_amount = job.optDouble("pack_item_product_amount", item_product_amount);
            item_product_value = job.optDouble("pack_item_product_value", item_product_value);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("pack_uxid", uxid);
            jo.put("pack_item_product_name", item_product_name);
            jo.put("pack_item_product_unit", item_product_unit);
            jo.put("pack_item_product_price", item_product_price);
            jo.put("pack_item_product_amount", item_product_amount);
            jo.put("pack_item_product_value", item_product_value);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getItemProductName() { return item_product_name; }
    public String getItemProductUnit() { return item_product_unit; }
    public double getItemProductPrice() { return item_product_price; }
    public double getItemProductAmount() { return item_product_amount; }
    public double getItemProductValue() { return item_product_value; }

    public void setItemProductAmount(double item_product_amount) { this.item_product_amount = item_product_amount; }
    public void setItemProductValue(double item_product_value) { this.item_product_value = item_product_value; }
}
