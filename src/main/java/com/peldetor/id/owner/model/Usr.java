/*
 * Holds one user profile, with contact details, five address lines, a point balance and a
 * timestamp, as fields that move to and from JSON. The default constructor only gives the user a
 * generated uxid, and the string constructor fills fields from "usr_" keys plus a "point_value"
 * key. toJSON writes the same keys back, and getCustomerId reads the string id as an int.
 */
package com.peldetor.id.owner.model;

import com.gentatekno.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Usr {

    /**
     * The id is kept as a string, both here and in the JSON, and is turned into a number only by
     * getCustomerId.
     */
    private String id = "";
    private String uxid = "";
    private String realname = "";
    private String whatsapp = "";
    private String email = "";
    private String address1 = "";
    private String address2 = "";
    private String address3 = "";
    private String address4 = "";
    private String address5 = "";
    private int point_value = 0;
    private int timestamp = 0;

    /**
     * Sets only the uxid. Every other field keeps its "" or 0 default, including timestamp.
     */
    public Usr(){
        this.uxid = TimeFunc.generateUxid("USR");
    }

    /**
     * Invalid JSON is caught by the outer catch and leaves every field at its default.
     */
    public Usr(String data){
        try {
            JSONObject job = new JSONObject(data);

            try { id = job.getString("usr_id"); } catch (JSONException e) { }
            try { uxid = job.getString("usr_uxid"); } catch (JSONException e) { }
            try { realname = job.getString("usr_realname"); } catch (JSONException e) { }
            try { whatsapp = job.getString("usr_whatsapp"); } catch (JSONException e) { }
            try { email = job.getString("usr_email"); } catch (JSONException e) { }
            try { address1 = job.getString("usr_address1"); } catch (JSONException e) { }
            try { address2 = job.getString("usr_address2"); } catch (JSONException e) { }
            try { address3 = job.getString("usr_address3"); } catch (JSONException e) { }
            try { address4 = job.getString("usr_address4"); } catch (JSONException e) { }
            try { address5 = job.getString("usr_address5"); } catch (JSONException e) { }
            // The points key has no "usr_" prefix, and toJSON writes it under the same name.
            try { point_value = job.getInt("point_value"); } catch (JSONException e) { }
            // Unlike the keys above, this read has no try of its own. If the key is missing, the
            // exception goes to the outer catch and timestamp stays 0, but every field read before
            // it has already been set, so nothing is lost by that.
            timestamp = job.getInt("usr_timestamp");

        } catch (JSONException e) { }
    }

    /**
     * Turns the string id into an int, so "42" gives 42. An empty or non-numeric id, including the
     * "" default, throws NumberFormatException to the caller.
     */
    public int getCustomerId(){
        return Integer.parseInt(id);
    }

    /**
     * Writes each field under the key the string constructor reads, so passing getString output
     * back in gives the same values.
     */
    public JSONObject toJSON(){
        JSONObject jo = new JSONObject();

        try {

            jo.put("usr_id", id);
            jo.put("usr_uxid", uxid);
            jo.put("usr_realname", realname);
            jo.put("usr_whatsapp", whatsapp);
            jo.put("usr_email", email);
            jo.put("usr_address1", address1);
            jo.put("usr_address2", address2);
            jo.put("usr_address3", address3);
            jo.put("usr_address4", address4);
            jo.put("usr_address5", address5);
            jo.put("point_value", point_value);
            jo.put("usr_timestamp", timestamp);

        } catch (JSONException e) { }

        return jo;
    }

    public String getString(){
        return toJSON().toString();
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getAddress3() {
        return address3;
    }

    public String getAddress4() {
        return address4;
    }

    public String getAddress5() {
        return address5;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns point_value, which is 0 unless the "point_value" key was read or setPoint was
     * called.
     */
    public int getPoint() {
        return point_value;
    }

    public String getRealname() {
        return realname;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public String getUxid() {
        return uxid;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public void setAddress4(String address4) {
        this.address4 = address4;
    }

    public void setAddress5(String address5) {
        this.address5 = address5;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPoint(int point_value) {
        this.point_value = point_value;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }
}
