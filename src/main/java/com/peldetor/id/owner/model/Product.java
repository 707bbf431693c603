/*
 * Holds one product as fields that start empty or at zero, are filled from JSON text by the String
 * constructor, and are written back under the same keys by toJSON, which getString turns into
 * text. There are no setters, so a changed product is made by building a new instance from edited
 * JSON.
 */
package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product (goods, services, package or point item), mapped to "product_"-prefixed JSON keys.
 */
public class Product {

    private String uxid = "";
    private String code = "";
    private String name = "";
    private String type = "";
    private double base_price = 0;
    private double sale_price = 0;
    private String unit = "";
    private String category_name = "";
    /**
     * stock is a double, so a fractional stock such as 2.5 survives a round trip through getString
     * and the String constructor.
     */
    private double stock = 0;
    private String image = "";

    public Product() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Product(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("product_uxid", uxid);
            code = job.optString("product_code", code);
            name = job.optString("product_name", name);
            type = job.optString("product_type", type);
            // optDouble also reads a numeric string, so "9500" becomes 9500.0; a value that is not
            // a number leaves the field at 0.
            base_price = job.optDouble("product_base_price", base_price);
            sale_price = job.optDouble("product_sale_price", sale_price);
            unit = job.optString("product_unit", unit);
            category_name = job.optString("product_category_name", category_name);
            stock = job.optDouble("product_stock", stock);
            image = job.optString("product_image", image);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        // If a price or the stock holds NaN or infinity, put throws, and the empty catch returns
        // only the keys written before that field.
        try {
            jo.put("product_uxid", uxid);
            jo.put("product_code", code);
            jo.put("product_name", name);
            jo.put("product_type", type);
            jo.put("product_base_price", base_price);
            jo.put("product_sale_price", sale_price);
            jo.put("product_unit", unit);
            jo.put("product_category_name", category_name);
            jo.put("product_stock", stock);
            jo.put("product_image", image);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getCode() { return code; }
    public String getName() { return name; }
    public String getType() { return type; }
    public double getBasePrice() { return base_price; }
    public double getSalePrice() { return sale_price; }
    public String getUnit() { return unit; }
    public String getCategoryName() { return category_name; }
    public double getStock() { return stock; }
    public String getImage() { return image; }
}
