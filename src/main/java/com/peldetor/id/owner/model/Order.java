/*
 * Holds one order as plain fields that start at empty strings or zero, are filled from JSON text
 * by the String constructor, are written back under the same keys by toJSON, and are turned into
 * text by getString. Because the keys read and written match, new Order(o.getString()) gives back
 * the same field values as long as every double is finite. Apart from the two setters at the end,
 * fields change only in the constructor, so a different order is made by building a new instance
 * from edited JSON.
 */
package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An online-shop order with its payment and shipping, mapped to "order_"-prefixed JSON keys.
 */
public class Order {

    /**
     * A record from the no-argument constructor, or from text that fails to parse, still writes
     * all of these keys, with empty strings and zeros as the values.
     */
    private String uxid = "";
    private String number = "";
    private String step = "";
    private String whatsapp = "";
    private String payment_status = "";
    private String expired_status = "";
    /**
     * These two are ints read with optInt, which cuts a number with a fraction toward zero, so
     * 12.9 is read as 12.
     */
    private int payment_expired = 0;
    private int uxcode = 0;
    /**
     * Amounts are doubles; optDouble also accepts a numeric string, so "15000" reads as 15000.0,
     * while text such as "abc" keeps the field at 0.
     */
    private double total = 0;
    private double cash_pay = 0;
    private String discount_type = "";
    private double discount_value = 0;
    private double discount_price = 0;
    private double tax_percent = 0;
    private double tax_value = 0;
    private double weight = 0;
    private double shipping_cost = 0;
    private String shipping_realname = "";
    private String shipping_company = "";
    private String shipping_code = "";
    private String shipping_phone = "";
    private String shipping_email = "";
    private String shipping_address1 = "";
    private String shipping_address2 = "";
    private String shipping_address3 = "";
    private String shipping_address4 = "";
    private String shipping_address5 = "";

    public Order() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Order(String data) {
        try {
            // If this parse throws, no field is touched; once it succeeds, the opt calls below
            // fall back instead of throwing, so one badly typed key never stops the later ones
            // from being read.
            JSONObject job = new JSONObject(data);
            uxid = job.optString("order_uxid", uxid);
            // optString turns a non-string value into its text, so "order_number": 1024 is read as
            // "1024".
            number = job.optString("order_number", number);
            step = job.optString("order_step", step);
            whatsapp = job.optString("order_whatsapp", whatsapp);
            payment_status = job.optString("order_payment_status", payment_status);
            expired_status = job.optString("order_expired_status", expired_status);
            payment_expired = job.optInt("order_payment_expired", payment_expired);
            uxcode = job.optInt("order_uxcode", uxcode);
            total = job.optDouble("order_total", total);
            cash_pay = job.optDouble("order_cash_pay", cash_pay);
            discount_type = job.optString("order_discount_type", discount_type);
            discount_value = job.optDouble("order_discount_value", discount_value);
            discount_price = job.optDouble("order_discount_price", discount_price);
            tax_percent = job.optDouble("order_tax_percent", tax_percent);
            tax_value = job.optDouble("order_tax_value", tax_value);
            weight = job.optDouble("order_weight", weight);
            shipping_cost = job.optDouble("order_shipping_cost", shipping_cost);
            shipping_realname = job.optString("order_shipping_realname", shipping_realname);
            shipping_company = job.optString("order_shipping_company", shipping_company);
            shipping_code = job.optString("order_shipping_code", shipping_code);
            shipping_phone = job.optString("order_shipping_phone", shipping_phone);
            shipping_email = job.optString("order_shipping_email", shipping_email);
            shipping_address1 = job.optString("order_shipping_address1", shipping_address1);
            shipping_address2 = job.optString("order_shipping_address2", shipping_address2);
            shipping_address3 = job.optString("order_shipping_address3", shipping_address3);
            shipping_address4 = job.optString("order_shipping_address4", shipping_address4);
            shipping_address5 = job.optString("order_shipping_address5", shipping_address5);
        } catch (JSONException e) { }
    }

    /**
     * Builds a new JSONObject from the current fields on each call, so edits to the returned
     * object never reach this order, and a later setter call shows up in the next call.
     */
    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        // put throws JSONException for a NaN or infinite double; the empty catch then returns only
        // the keys put before that field, so a tax_percent of NaN leaves out order_tax_percent and
        // every key after it.
        try {
            jo.put("order_uxid", uxid);
            jo.put("order_number", number);
            jo.put("order_step", step);
            jo.put("order_whatsapp", whatsapp);
            jo.put("order_payment_status", payment_status);
            jo.put("order_expired_status", expired_status);
            jo.put("order_payment_expired", payment_expired);
            jo.put("order_uxcode", uxcode);
            jo.put("order_total", total);
            jo.put("order_cash_pay", cash_pay);
            jo.put("order_discount_type", discount_type);
            jo.put("order_discount_value", discount_value);
            jo.put("order_discount_price", discount_price);
            jo.put("order_tax_percent", tax_percent);
            jo.put("order_tax_value", tax_value);
            jo.put("order_weight", weight);
            jo.put("order_shipping_cost", shipping_cost);
            jo.put("order_shipping_realname", shipping_realname);
            jo.put("order_shipping_company", shipping_company);
            jo.put("order_shipping_code", shipping_code);
            jo.put("order_shipping_phone", shipping_phone);
            jo.put("order_shipping_email", shipping_email);
            jo.put("order_shipping_address1", shipping_address1);
            jo.put("order_shipping_address2", shipping_address2);
            jo.put("order_shipping_address3", shipping_address3);
            jo.put("order_shipping_address4", shipping_address4);
            jo.put("order_shipping_address5", shipping_address5);
        } catch (JSONException e) { }
        return jo;
    }

    /**
     * Gives the text form of toJSON, which is the form the String constructor reads back.
     */
    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getNumber() { return number; }
    public String getStep() { return step; }
    public String getWhatsapp() { return whatsapp; }
    public String getPaymentStatus() { return payment_status; }
    public String getExpiredStatus() { return expired_status; }
    public int getPaymentExpired() { return payment_expired; }
    public int getUxcode() { return uxcode; }
    public double getTotal() { return total; }
    public double getCashPay() { return cash_pay; }
    public String getDiscountType() { return discount_type; }
    public double getDiscountValue() { return discount_value; }
    public double getDiscountPrice() { return discount_price; }
    public double getTaxPercent() { return tax_percent; }
    public double getTaxValue() { return tax_value; }
    public double getWeight() { return weight; }
    public double getShippingCost() { return shipping_cost; }
    public String getShippingRealname() { return shipping_realname; }
    public String getShippingCompany() { return shipping_company; }
    public String getShippingCode() { return shipping_code; }
    public String getShippingPhone() { return shipping_phone; }
    public String getShippingEmail() { return shipping_email; }
    public String getShippingAddress1() { return shipping_address1; }
    public String getShippingAddress2() { return shipping_address2; }
    public String getShippingAddress3() { return shipping_address3; }
    public String getShippingAddress4() { return shipping_address4; }
    public String getShippingAddress5() { return shipping_address5; }

    /**
     * These setters store their argument without checks and recompute nothing, so tax_value and
     * total keep their values from the JSON when tax_percent changes. If setShippingCode is given
     * null, toJSON leaves order_shipping_code out, because JSONObject.put removes a key whose
     * value is null, and an order rebuilt from that text gets an empty string there.
     */
    public void setTaxPercent(double tax_percent) { this.tax_percent = tax_percent; }
    public void setShippingCode(String shipping_code) { this.shipping_code = shipping_code; }
}
