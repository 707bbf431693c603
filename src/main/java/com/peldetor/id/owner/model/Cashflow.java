package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One money movement in a cashbox, mapped to "cashflow_"-prefixed JSON keys.
 */
public class Cashflow {

    private String uxid = "";
    /** "yyyy-MM-dd". */
    private String date = "";
    private String cashboxName = "";
    private String detail = "";
    /** Signed: above zero flows in, below zero flows out. */
    private double value = 0;

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Cashflow(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("cashflow_uxid", uxid);
            date = job.optString("cashflow_date", date);
            cashboxName = job.optString("cashflow_cashbox_name", cashboxName);
            detail = job.optString("cashflow_detail", detail);
            value = job.optDouble("cashflow_value", value);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cashflow_uxid", uxid);
            jo.put("cashflow_date", date);
            jo.put("cashflow_cashbox_name", cashboxName);
            jo.put("cashflow_detail", detail);
            jo.put("cashflow_value", value);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getDate() { return date; }
    public String getCashboxName() { return cashboxName; }
    public String getDetail() { return detail; }
    public double getValue() { return value; }
}
