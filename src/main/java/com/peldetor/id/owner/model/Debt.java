/*
 * Holds a debt's contact, detail, value and date, together with the payment figures read from
 * JSON. A record is made either new, dated by the no-arg constructor, or from JSON text using the
 * same "debt_" keys that toJSON writes, so getString output reads back into an equal record.
 * Setters cover only the contact, detail, value and timestamp; the uxid and payment fields come
 * from JSON alone.
 */
package com.peldetor.id.owner.model;

import com.gentatekno.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A debt or receivable with its payment state, mapped to "debt_"-prefixed JSON keys.
 */
public class Debt {

    /**
     * Stays empty on a record made with the no-arg constructor, since no setter changes it.
     */
    private String uxid = "";
    private String contact_realname = "";
    private String detail = "";
    private double value = 0;
    private int timestamp = 0;
    /**
     * The payment fields have no setters; they hold what the JSON gave, or zero and empty.
     */
    private double payment_pay = 0;
    private double payment_pending = 0;
    private String payment_status = "";
    private int payment_expired_timestamp = 0;

    /** A new record is dated now. */
    public Debt() {
        // Only this constructor stamps the time. The JSON constructor starts from 0 and keeps 0
        // when debt_timestamp is missing.
        timestamp = TimeFunc.getTimestamp();
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Debt(String data) {
        // If new JSONObject fails, the whole record stays at its defaults, with the timestamp at 0
        // rather than now.
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("debt_uxid", uxid);
            contact_realname = job.optString("debt_contact_realname", contact_realname);
            detail = job.optString("debt_detail", detail);
            value = job.optDouble("debt_value", value);
            timestamp = job.optInt("debt_timestamp", timestamp);
            payment_pay = job.optDouble("debt_payment_pay", payment_pay);
            payment_pending = job.optDouble("debt_payment_pending", payment_pending);
            payment_status = job.optString("debt_payment_status", payment_status);
            payment_expired_timestamp = job.optInt("debt_payment_expired_timestamp", payment_expired_timestamp);
        } catch (JSONException e) { }
    }

    /**
     * Writes every field, including the empty uxid of a new record. A NaN or infinite value, pay
     * or pending makes put throw, and the keys after it are left out.
     */
    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("debt_uxid", uxid);
            jo.put("debt_contact_realname", contact_realname);
            jo.put("debt_detail", detail);
            jo.put("debt_value", value);
            jo.put("debt_timestamp", timestamp);
            jo.put("debt_payment_pay", payment_pay);
            jo.put("debt_payment_pending", payment_pending);
            jo.put("debt_payment_status", payment_status);
            jo.put("debt_payment_expired_timestamp", payment_expired_timestamp);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getContactRealname() { return contact_realname; }
    public String getDetail() { return detail; }
    public double getValue() { return value; }
    public int getTimestamp() { return timestamp; }
    public double getPaymentPay() { return payment_pay; }
    public double getPaymentPending() { return payment_pending; }
    public String getPaymentStatus() { return payment_status; }
    public int getPaymentExpiredTimestamp() { return payment_expired_timestamp; }

    public void setContactRealname(String contact_realname) { this.contact_realname = contact_realname; }
    public void setDetail(String detail) { this.detail = detail; }
    public void setValue(double value) { this.value = value; }
    public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
}
