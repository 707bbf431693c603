package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customer contact, mapped to "customer_"-prefixed JSON keys.
 */
public class Customer {

    private String uxid = "";
    private String realname = "";
    private String phone = "";

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Customer(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("customer_uxid", uxid);
            realname = job.optString("customer_realname", realname);
            phone = job.optString("customer_phone", phone);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("customer_uxid", uxid);
            jo.put("customer_realname", realname);
            jo.put("customer_phone", phone);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getRealname() { return realname; }
    public String getPhone() { return phone; }
}
