/*
 * Holds one line's product snapshot, quantities, prices and discount as plain fields. The JSON
 * constructor reads the same eighteen "cart_" keys that toJSON writes, and getString is toJSON as
 * text, so for finite numbers new Cart(c.getString()) yields a line with equal fields. A few
 * setters change the editable parts of a line, but the stored totals are never derived from them.
 */
package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a transaction (or of a price history or sales report), with its product copied in, mapped to "cart_"-prefixed JSON keys.
 */
public class Cart {

    /**
     * Empty strings and zeros are the values kept for any key the JSON lacks.
     */
    private String uxid = "";
    private String product_uxid = "";
    private String product_code = "";
    private String product_name = "";
    private String product_type = "";
    private String product_unit = "";
    private double product_base_price = 0;
    private double product_sale_price = 0;
    private double amount = 0;
    /**
     * Taken as given; nothing in this class recomputes base_total or sale_value from price, amount
     * or discount.
     */
    private double base_total = 0;
    private double sale_value = 0;
    private String discount_type = "";
    private double discount_value = 0;
    private double discount_price_unit = 0;
    private String note = "";
    private String customer_uxid = "";
    private String supplier_realname = "";
    /**
     * Kept as int; optInt below narrows a fractional JSON number to its whole part.
     */
    private int timestamp = 0;

    public Cart() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Cart(String data) {
        // Only new JSONObject can throw here; the opt calls never do, so either every present key
        // is applied or none is.
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("cart_uxid", uxid);
            product_uxid = job.optString("cart_product_uxid", product_uxid);
            product_code = job.optString("cart_product_code", product_code);
            product_name = job.optString("cart_product_name", product_name);
            product_type = job.optString("cart_product_type", product_type);
            product_unit = job.optString("cart_product_unit", product_unit);
            // optDouble also accepts a number sent as a string, so "12500" becomes 12500.0; text
            // that is not a number keeps the default.
            product_base_price = job.optDouble("cart_product_base_price", product_base_price);
            product_sale_price = job.optDouble("cart_product_sale_price", product_sale_price);
            amount = job.optDouble("cart_amount", amount);
            base_total = job.optDouble("cart_base_total", base_total);
            sale_value = job.optDouble("cart_sale_value", sale_value);
            discount_type = job.optString("cart_discount_type", discount_type);
            discount_value = job.optDouble("cart_discount_value", discount_value);
            discount_price_unit = job.optDouble("cart_discount_price_unit", discount_price_unit);
            note = job.optString("cart_note", note);
            customer_uxid = job.optString("cart_customer_uxid", customer_uxid);
            supplier_realname = job.optString("cart_supplier_realname", supplier_realname);
            // A fractional value is cut to its whole part, so 12.9 becomes 12.
            timestamp = job.optInt("cart_timestamp", timestamp);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        // put throws for a NaN or infinite double. The catch then returns the object holding only
        // the keys written before that field, so the order here decides which keys survive.
        try {
            jo.put("cart_uxid", uxid);
            jo.put("cart_product_uxid", product_uxid);
            jo.put("cart_product_code", product_code);
            jo.put("cart_product_name", product_name);
            jo.put("cart_product_type", product_type);
            jo.put("cart_product_unit", product_unit);
            jo.put("cart_product_base_price", product_base_price);
            jo.put("cart_product_sale_price", product_sale_price);
            jo.put("cart_amount", amount);
            jo.put("cart_base_total", base_total);
            jo.put("cart_sale_value", sale_value);
            jo.put("cart_discount_type", discount_type);
            jo.put("cart_discount_value", discount_value);
            jo.put("cart_discount_price_unit", discount_price_unit);
            jo.put("cart_note", note);
            jo.put("cart_customer_uxid", customer_uxid);
            jo.put("cart_supplier_realname", supplier_realname);
            jo.put("cart_timestamp", timestamp);
        } catch (JSONException e) { }
        return jo;
    }

    /**
     * Text form of toJSON, the same shape the String constructor reads back.
     */
    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getProductUxid() { return product_uxid; }
    public String getProductCode() { return product_code; }
    public String getProductName() { return product_name; }
    public String getProductType() { return product_type; }
    public String getProductUnit() { return product_unit; }
    public double getProductBasePrice() { return product_base_price; }
    public double getProductSalePrice() { return product_sale_price; }
    public double getAmount() { return amount; }
    public double getBaseTotal() { return base_total; }
    public double getSaleValue() { return sale_value; }
    public String getDiscountType() { return discount_type; }
    public double getDiscountValue() { return discount_value; }
    public double getDiscountPriceUnit() { return discount_price_unit; }
    public String getNote() { return note; }
    public String getCustomerUxid() { return customer_uxid; }
    public String getSupplierRealname() { return supplier_realname; }
    public int getTimestamp() { return timestamp; }

    /**
     * Only these seven fields can change after construction. Setting amount, price or discount
     * leaves base_total, sale_value and discount_price_unit as they were read.
     */
    public void setUxid(String uxid) { this.uxid = uxid; }
    public void setProductName(String product_name) { this.product_name = product_name; }
    public void setProductSalePrice(double product_sale_price) { this.product_sale_price = product_sale_price; }
    public void setAmount(double amount) { this.amount = amount; }
    public void setDiscountType(String discount_type) { this.discount_type = discount_type; }
    public void setDiscountValue(double discount_value) { this.discount_value = discount_value; }
    public void setNote(String note) { this.note = note; }
}
