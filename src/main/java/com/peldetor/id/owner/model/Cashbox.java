package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cashbox (cash drawer or bank account) that money flows through, mapped to "cashbox_"-prefixed JSON keys.
 */
public class Cashbox {

    private String uxid = "";
    private String name = "";
    /** Report figures for one period (summed by the server): balance before it, money in, money out, balance after it. */
    private double balanceStart = 0, in = 0, out = 0, balance = 0;

    public Cashbox() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Cashbox(String data) {
        try {
            JSONObject job = new JSONObject(data);
            uxid = job.optString("cashbox_uxid", uxid);
            name = job.optString("cashbox_name", name);
            balanceStart = job.optDouble("cashbox_balance_start", balanceStart);
            in = job.optDouble("cashbox_in", in);
            out = job.optDouble("cashbox_out", out);
            balance = job.optDouble("cashbox_balance", balance);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("cashbox_uxid", uxid);
            jo.put("cashbox_name", name);
            jo.put("cashbox_balance_start", balanceStart);
            jo.put("cashbox_in", in);
            jo.put("cashbox_out", out);
            jo.put("cashbox_balance", balance);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getUxid() { return uxid; }
    public String getName() { return name; }
    public double getBalanceStart() { return balanceStart; }
    public double getIn() { return in; }
    public double getOut() { return out; }
    public double getBalance() { return balance; }
}
