/*
 * Holds one top-up as plain fields that move between a JSON string and a JSONObject using the same
 * "topup_" keys. The string constructor fills fields from JSON, and toJSON and getString turn them
 * back into JSON. The instruction list is stored inside that JSON as a nested string, not as a
 * nested array.
 */
package com.peldetor.id.owner.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Topup {

    /**
     * Every field starts at "" or 0, so a key that is missing or can't be read during parsing
     * leaves that empty default rather than null.
     */
    private String topup_payment_name = "";
    private String topup_pay_code = "";
    private String topup_expired_date_time = "";
    private int topup_amount = 0;
    private int topup_total_fee = 0;

    private JSONArray topup_instructions = new JSONArray();

    public Topup(){

    }

    /**
     * A string that is not valid JSON is caught by the outer catch and leaves every field at its
     * default. Each inner try guards one key, so one bad or missing key doesn't stop the later
     * keys from being read.
     */
    public Topup(String data){
        try {
            JSONObject job = new JSONObject(data);

            try { topup_payment_name = job.getString("topup_payment_name"); } catch (JSONException e) { }
            try { topup_pay_code = job.getString("topup_pay_code"); } catch (JSONException e) { }
            try { topup_expired_date_time = job.getString("topup_expired_date_time"); } catch (JSONException e) { }
            try { topup_amount = job.getInt("topup_amount"); } catch (JSONException e) { }
            try { topup_total_fee = job.getInt("topup_total_fee"); } catch (JSONException e) { }
            // The instructions arrive as a string that holds a JSON array and are parsed a second
            // time here. If that inner parse fails, the empty array stays.
            try { topup_instructions = new JSONArray(job.getString("topup_instructions_array")); } catch (JSONException e) { }

        } catch (JSONException e) { }
    }

    public JSONObject toJSON(){
        JSONObject jo = new JSONObject();

        try {

            jo.put("topup_payment_name", topup_payment_name);
            jo.put("topup_pay_code", topup_pay_code);
            jo.put("topup_expired_date_time", topup_expired_date_time);
            jo.put("topup_amount", topup_amount);
            jo.put("topup_total_fee", topup_total_fee);
            // The array is written back as its string form to match how the constructor reads it,
            // so the round trip holds.
            jo.put("topup_instructions_array", topup_instructions.toString());

        } catch (JSONException e) { }

        return jo;
    }

    public String getString(){
        return toJSON().toString();
    }

    public int getAmount() {
        return topup_amount;
    }

    public String getExpiredDateTime() {
        return topup_expired_date_time;
    }

    /**
     * Returns the held array itself, so a caller that changes it also changes what toJSON writes
     * later. No setter exists for it.
     */
    public JSONArray getInstructions() {
        return topup_instructions;
    }

    public String getPayCode() {
        return topup_pay_code;
    }

    public String getPaymentName() {
        return topup_payment_name;
    }

    public int getTotalFee() {
        return topup_total_fee;
    }

    public void setAmount(int topup_amount) {
        this.topup_amount = topup_amount;
    }

    public void setExpiredDateTime(String topup_expired_date_time) {
        this.topup_expired_date_time = topup_expired_date_time;
    }

    public void setPayCode(String topup_pay_code) {
        this.topup_pay_code = topup_pay_code;
    }

    public void setPaymentName(String topup_payment_name) {
        this.topup_payment_name = topup_payment_name;
    }

    public void setTotalFee(int topup_total_fee) {
        this.topup_total_fee = topup_total_fee;
    }
}
