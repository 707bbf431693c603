package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An outlet of the owner, mapped to "otl_"-prefixed JSON keys.
 */
public class Otl {

    private String uxid = "";
    private String urlid = "";
    private String number = "";
    private String name = "";
    private String address = "";
    private String logo_url = "";
    private String olshop_enable = "";

    public Otl() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Otl(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("otl_uxid", uxid);
            urlid = job.optString("otl_urlid", urlid);
            number = job.optString("otl_number", number);
            name = job.optString("otl_name", name);
            address = job.optString("otl_address", address);
            logo_url = job.optString("otl_logo_url", logo_url);
            olshop_enable = job.optString("otl_olshop_enable", olshop_enable);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("otl_uxid", uxid);
            jo.put("otl_urlid", urlid);
            jo.put("otl_number", number);
            jo.put("otl_name", name);
            jo.put("otl_address", address);
            jo.put("otl_logo_url", logo_url);
            jo.put("otl_olshop_enable", olshop_enable);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getUrlid() { return urlid; }
    public String getNumber() { return number; }
    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getLogoUrl() { return logo_url; }
    public String getOlshopEnable() { return olshop_enable; }
}
