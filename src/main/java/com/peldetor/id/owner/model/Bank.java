package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bank account that an order can be paid to, mapped to "bank_"-prefixed JSON keys.
 */
public class Bank {

    private String name = "";
    private String number = "";
    private String owner = "";

    public Bank() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Bank(String data) {
        try {
            JSONObject job = new JSONObject(data);
            name = job.optString("bank_name", name);
            number = job.optString("bank_number", number);
            owner = job.optString("bank_owner", owner);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("bank_name", name);
            jo.put("bank_number", number);
            jo.put("bank_owner", owner);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getName() { return name; }
    public String getNumber() { return number; }
    public String getOwner() { return owner; }
}
