package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product line of an online-shop order, mapped to "item_"-prefixed JSON keys.
 */
public class Item {

    private String uxid = "";
    private String product_name = "";
    private String product_unit = "";
    private double amount = 0;
    private double price = 0;
    private double total = 0;

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Item(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("item_uxid", uxid);
            product_name = job.optString("item_product_name", product_name);
            product_unit = job.optString("item_product_unit", product_unit);
            amount = job.optDouble("item_amount", amount);
            price = job.optDouble("item_price", price);
            total = job.optDouble("item_total", total);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("item_uxid", uxid);
            jo.put("item_product_name", product_name);
            jo.put("item_product_unit", product_unit);
            jo.put("item_amount", amount);
            jo.put("item_price", price);
            jo.put("item_total", total);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getProductName() { return product_name; }
    public String getProductUnit() { return product_unit; }
    public double getAmount() { return amount; }
    public double getPrice() { return price; }
    public double getTotal() { return total; }
}
