package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A discount of a product: from amount on (a cart discount), or between start and end (a promo, end above 0), the price drops
 * by value (or value percent), mapped to "discount_"-prefixed JSON keys.
 */
public class Discount {

    private String uxid = "";
    private String type = "";
    private String product_unit = "";
    private double amount = 0;
    private double value = 0;
    private double price_after_discount = 0;
    private int start = 0;
    private int end = 0;

    public Discount() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Discount(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("discount_uxid", uxid);
            type = job.optString("discount_type", type);
            product_unit = job.optString("discount_product_unit", product_unit);
            amount = job.optDouble("discount_amount", amount);
            value = job.optDouble("discount_value", value);
            price_after_discount = job.optDouble("discount_price_after_discount", price_after_discount);
            start = job.optInt("discount_start", start);
            end = job.optInt("discount_end", end);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("discount_uxid", uxid);
            jo.put("discount_type", type);
            jo.put("discount_product_unit", product_unit);
            jo.put("discount_amount", amount);
            jo.put("discount_value", value);
            jo.put("discount_price_after_discount", price_after_discount);
            jo.put("discount_start", start);
            jo.put("discount_end", end);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getType() { return type; }
    public String getProductUnit() { return product_unit; }
    public double getAmount() { return amount; }
    public double getValue() { return value; }
    public double getPriceAfterDiscount() { return price_after_discount; }
    public int getStart() { return start; }
    public int getEnd() { return end; }
}
