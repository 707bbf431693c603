/*
 * Holds one transaction as plain fields that start empty or at zero, are filled from JSON text by
 * the String constructor, are written back under the same keys by toJSON, and are serialized by
 * getString. Identity, timestamp, total, value, the worker, customer and supplier names, weight,
 * shipping company and code, and the payment amounts come only from JSON. The setters edit the
 * number, status, draft name, note, discount, tax percent and the shipping cost, detail, note and
 * contact fields. Each setter changes only its own field and nothing is recomputed, so total and
 * value stay as read.
 */
package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction (sale, purchase, return, stock move) without its cart lines; TransactionCarts pairs it with them, mapped to "transaction_"-prefixed JSON keys.
 */
public class Transaction {

    /**
     * Because every field has a starting value, a record from the no-argument constructor that is
     * filled only through setters still writes all thirty keys.
     */
    private String uxid = "";
    private String number = "";
    private String status = "";
    private String draft_name = "";
    private String note = "";
    private String worker_realname = "";
    private String customer_realname = "";
    private String supplier_realname = "";
    /**
     * timestamp is read with optInt, so a number with a fraction is cut toward zero, e.g. 1234.9
     * becomes 1234.
     */
    private int timestamp = 0;
    /**
     * The amounts are doubles; optDouble also takes a numeric string, so "25000" reads as 25000.0,
     * and a non-numeric value leaves 0.
     */
    private double total = 0;
    private double value = 0;
    private String discount_type = "";
    private double discount_value = 0;
    private double tax_percent = 0;
    private double weight = 0;
    private double shipping_cost = 0;
    private String shipping_detail = "";
    private String shipping_note = "";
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
    private double payment_pay = 0;
    private double payment_change = 0;

    public Transaction() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Transaction(String data) {
        try {
            JSONObject job = new JSONObject(data);
            // optString turns a non-string value into its text, so "transaction_number": 15 is
            // read as "15". Once the text has parsed, no opt call throws, so every later key is
            // still read after a badly typed one.
            uxid = job.optString("transaction_uxid", uxid);
            number = job.optString("transaction_number", number);
            status = job.optString("transaction_status", status);
            draft_name = job.optString("transaction_draft_name", draft_name);
            note = job.optString("transaction_note", note);
            worker_realname = job.optString("transaction_worker_realname", worker_realname);
            customer_realname = job.optString("transaction_customer_realname", customer_realname);
            supplier_realname = job.optString("transaction_supplier_realname", supplier_realname);
            timestamp = job.optInt("transaction_timestamp", timestamp);
            total = job.optDouble("transaction_total", total);
            value = job.optDouble("transaction_value", value);
            discount_type = job.optString("transaction_discount_type", discount_type);
            discount_value = job.optDouble("transaction_discount_value", discount_value);
            tax_percent = job.optDouble("transaction_tax_percent", tax_percent);
            weight = job.optDouble("transaction_weight", weight);
            shipping_cost = job.optDouble("transaction_shipping_cost", shipping_cost);
            shipping_detail = job.optString("transaction_shipping_detail", shipping_detail);
            shipping_note = job.optString("transaction_shipping_note", shipping_note);
            shipping_realname = job.optString("transaction_shipping_realname", shipping_realname);
            shipping_company = job.optString("transaction_shipping_company", shipping_company);
            shipping_code = job.optString("transaction_shipping_code", shipping_code);
            shipping_phone = job.optString("transaction_shipping_phone", shipping_phone);
            shipping_email = job.optString("transaction_shipping_email", shipping_email);
            shipping_address1 = job.optString("transaction_shipping_address1", shipping_address1);
            shipping_address2 = job.optString("transaction_shipping_address2", shipping_address2);
            shipping_address3 = job.optString("transaction_shipping_address3", shipping_address3);
            shipping_address4 = job.optString("transaction_shipping_address4", shipping_address4);
            shipping_address5 = job.optString("transaction_shipping_address5", shipping_address5);
            payment_pay = job.optDouble("transaction_payment_pay", payment_pay);
            payment_change = job.optDouble("transaction_payment_change", payment_change);
        } catch (JSONException e) { }
    }

    /**
     * Writes the current fields, including any setter changes since construction, into a new
     * JSONObject, so changing the returned object does not change this transaction.
     */
    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        // put rejects a NaN or infinite double with JSONException, and the empty catch then
        // returns only the keys written before it; e.g. setDiscountValue(Double.NaN) drops
        // transaction_discount_value and every key after it.
        try {
            jo.put("transaction_uxid", uxid);
            jo.put("transaction_number", number);
            jo.put("transaction_status", status);
            jo.put("transaction_draft_name", draft_name);
            jo.put("transaction_note", note);
            jo.put("transaction_worker_realname", worker_realname);
            jo.put("transaction_customer_realname", customer_realname);
            jo.put("transaction_supplier_realname", supplier_realname);
            jo.put("transaction_timestamp", timestamp);
            jo.put("transaction_total", total);
            jo.put("transaction_value", value);
            jo.put("transaction_discount_type", discount_type);
            jo.put("transaction_discount_value", discount_value);
            jo.put("transaction_tax_percent", tax_percent);
            jo.put("transaction_weight", weight);
            jo.put("transaction_shipping_cost", shipping_cost);
            jo.put("transaction_shipping_detail", shipping_detail);
            jo.put("transaction_shipping_note", shipping_note);
            jo.put("transaction_shipping_realname", shipping_realname);
            jo.put("transaction_shipping_company", shipping_company);
            jo.put("transaction_shipping_code", shipping_code);
            jo.put("transaction_shipping_phone", shipping_phone);
            jo.put("transaction_shipping_email", shipping_email);
            jo.put("transaction_shipping_address1", shipping_address1);
            jo.put("transaction_shipping_address2", shipping_address2);
            jo.put("transaction_shipping_address3", shipping_address3);
            jo.put("transaction_shipping_address4", shipping_address4);
            jo.put("transaction_shipping_address5", shipping_address5);
            jo.put("transaction_payment_pay", payment_pay);
            jo.put("transaction_payment_change", payment_change);
        } catch (JSONException e) { }
        return jo;
    }

    /**
     * Text form of toJSON; passing it to the String constructor gives back the same field values
     * when every double is finite.
     */
    public String getString() {
        return toJSON().toString();
    }

    /**
     * Getters return fields as stored. After the String constructor no String field is null, but a
     * setter can store null, and the matching getter then returns it.
     */
    public String getUxid() { return uxid; }
    public String getNumber() { return number; }
    public String getStatus() { return status; }
    public String getDraftName() { return draft_name; }
    public String getNote() { return note; }
    public String getWorkerRealname() { return worker_realname; }
    public String getCustomerRealname() { return customer_realname; }
    public String getSupplierRealname() { return supplier_realname; }
    public int getTimestamp() { return timestamp; }
    public double getTotal() { return total; }
    public double getValue() { return value; }
    public String getDiscountType() { return discount_type; }
    public double getDiscountValue() { return discount_value; }
    public double getTaxPercent() { return tax_percent; }
    public double getWeight() { return weight; }
    public double getShippingCost() { return shipping_cost; }
    public String getShippingDetail() { return shipping_detail; }
    public String getShippingNote() { return shipping_note; }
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
    public double getPaymentPay() { return payment_pay; }
    public double getPaymentChange() { return payment_change; }

    /**
     * Setters store their argument without checks. A String setter given null makes toJSON leave
     * that key out, because JSONObject.put removes a key whose value is null, and a transaction
     * rebuilt from that text gets an empty string there.
     */
    public void setNumber(String number) { this.number = number; }
    public void setStatus(String status) { this.status = status; }
    public void setDraftName(String draft_name) { this.draft_name = draft_name; }
    public void setNote(String note) { this.note = note; }
    /**
     * setDiscountType, setDiscountValue and setTaxPercent change only the stored discount or rate;
     * total and value keep what the JSON gave them.
     */
    public void setDiscountType(String discount_type) { this.discount_type = discount_type; }
    public void setDiscountValue(double discount_value) { this.discount_value = discount_value; }
    public void setTaxPercent(double tax_percent) { this.tax_percent = tax_percent; }
    /**
     * setShippingCost likewise leaves total and value unchanged.
     */
    public void setShippingCost(double shipping_cost) { this.shipping_cost = shipping_cost; }
    public void setShippingDetail(String shipping_detail) { this.shipping_detail = shipping_detail; }
    public void setShippingNote(String shipping_note) { this.shipping_note = shipping_note; }
    public void setShippingRealname(String shipping_realname) { this.shipping_realname = shipping_realname; }
    public void setShippingPhone(String shipping_phone) { this.shipping_phone = shipping_phone; }
    public void setShippingEmail(String shipping_email) { this.shipping_email = shipping_email; }
    /**
     * The five address lines are separate fields with their own numbered keys, and each setter
     * leaves the other lines as they are.
     */
    public void setShippingAddress1(String shipping_address1) { this.shipping_address1 = shipping_address1; }
    public void setShippingAddress2(String shipping_address2) { this.shipping_address2 = shipping_address2; }
    public void setShippingAddress3(String shipping_address3) { this.shipping_address3 = shipping_address3; }
    public void setShippingAddress4(String shipping_address4) { this.shipping_address4 = shipping_address4; }
    public void setShippingAddress5(String shipping_address5) { this.shipping_address5 = shipping_address5; }
}
