/*
 * Holds one transaction record, with its request, status and callback details, as flat fields that
 * move to and from JSON under "trx_" keys. A new instance made with no argument gets a generated
 * uxid and a timestamp from TimeFunc, and its date, hour, day, month and year are all taken from
 * that same timestamp. An instance parsed from JSON gets all of these from the JSON instead, so
 * toJSON followed by the string constructor gives the same values back. getSalePrice is the one
 * getter that works something out rather than returning its field.
 */
package com.peldetor.id.owner.model;

import com.gentatekno.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Trx {

    /**
     * Strings default to "" and numbers to 0, so a key that is missing or can't be read during
     * parsing leaves that default rather than null.
     */
    private String type = "";
    private String name = "";
    private String detail = "";
    private String uxid = "";
    private String number = "";
    private String srv_code = "";
    private String vcr_code = "";
    private int price = 0;
    private int sale_price = 0;
    private String phone = "";
    private String idcust = "";
    private String status_code = "";
    private String status_info = "";
    private String date = "";
    private String hour = "";
    private String day = "";
    private String month = "";
    private String year = "";
    /**
     * Seconds-style integer from TimeFunc.getTimestamp. The calendar fields below are strings
     * taken from it when the default constructor runs.
     */
    private int timestamp = 0;
    private String account_type = "";
    private String account_uxid = "";

    /**
     * The callback_ fields are kept apart from the request fields above. Each one is read and
     * written under its own "trx_callback_" key.
     */
    private String callback_uxid = "";
    private String callback_code = "";
    private String callback_phone = "";
    private String callback_idcust = "";
    private String callback_sequence = "";
    private String callback_status = "";
    private String callback_sn = "";
    private String callback_note = "";
    private int callback_price = 0;
    private String callback_trxid_api = "";
    private String callback_date_insert = "";
    private String callback_date_update = "";
    /**
     * These two status strings start at "0" rather than "", so a record parsed without those keys
     * still reports "0".
     */
    private String completed_status = "0";
    private String refund_status = "0";
    private int profit = 0;

    /**
     * Calls getTimestamp once and hands that one value to every date-part helper, so date, hour,
     * day, month and year always describe the same moment. Reading the clock again for each part
     * could put them on different sides of a midnight or an hour boundary.
     */
    public Trx() {
        this.uxid = TimeFunc.generateUxid("TRX");
        this.timestamp = TimeFunc.getTimestamp();
        this.date = TimeFunc.getDate(this.timestamp);
        this.hour = TimeFunc.getHour(this.timestamp);
        this.day = TimeFunc.getDay(this.timestamp);
        this.month = TimeFunc.getMonth(this.timestamp);
        this.year = TimeFunc.getYear(this.timestamp);
    }

    /**
     * Does not generate a uxid or timestamp. A record parsed without "trx_uxid" or "trx_timestamp"
     * keeps "" and 0. Invalid JSON is caught by the outer catch and leaves every field at its
     * default.
     */
    public Trx(String data){
        try {
            JSONObject job = new JSONObject(data);

            // Each key sits in its own try, so a missing or unreadable key skips only that field
            // and the rest are still read.
            try { type = job.getString("trx_type"); } catch (JSONException e) { }
            try { name = job.getString("trx_name"); } catch (JSONException e) { }
            try { detail = job.getString("trx_detail"); } catch (JSONException e) { }
            try { uxid = job.getString("trx_uxid"); } catch (JSONException e) { }
            try { number = job.getString("trx_number"); } catch (JSONException e) { }
            try { srv_code = job.getString("trx_srv_code"); } catch (JSONException e) { }
            try { vcr_code = job.getString("trx_vcr_code"); } catch (JSONException e) { }
            try { price = job.getInt("trx_price"); } catch (JSONException e) { }
            try { sale_price = job.getInt("trx_sale_price"); } catch (JSONException e) { }
            try { phone = job.getString("trx_phone"); } catch (JSONException e) { }
            try { idcust = job.getString("trx_idcust"); } catch (JSONException e) { }
            try { status_code = job.getString("trx_status_code"); } catch (JSONException e) { }
            try { status_info = job.getString("trx_status_info"); } catch (JSONException e) { }
            try { date = job.getString("trx_date"); } catch (JSONException e) { }
            try { hour = job.getString("trx_hour"); } catch (JSONException e) { }
            try { day = job.getString("trx_day"); } catch (JSONException e) { }
            try { month = job.getString("trx_month"); } catch (JSONException e) { }
            try { year = job.getString("trx_year"); } catch (JSONException e) { }
            // Read as an int, so the JSON value has to fit in an int for this field to be set.
            try { timestamp = job.getInt("trx_timestamp"); } catch (JSONException e) { }
            try { account_type = job.getString("trx_account_type"); } catch (JSONException e) { }
            try { account_uxid = job.getString("trx_account_uxid"); } catch (JSONException e) { }

            try { callback_uxid = job.getString("trx_callback_uxid"); } catch (JSONException e) {}
            try { callback_code = job.getString("trx_callback_code"); } catch (JSONException e) {}
            try { callback_phone = job.getString("trx_callback_phone"); } catch (JSONException e) {}
            try { callback_idcust = job.getString("trx_callback_idcust"); } catch (JSONException e) {}
            try { callback_sequence = job.getString("trx_callback_sequence"); } catch (JSONException e) {}
            try { callback_status = job.getString("trx_callback_status"); } catch (JSONException e) {}
            try { callback_sn = job.getString("trx_callback_sn"); } catch (JSONException e) {}
            try { callback_note = job.getString("trx_callback_note"); } catch (JSONException e) {}
            try { callback_price = job.getInt("trx_callback_price"); } catch (JSONException e) {}
            try { callback_trxid_api = job.getString("trx_callback_trxid_api"); } catch (JSONException e) {}
            try { callback_date_insert = job.getString("trx_callback_date_insert"); } catch (JSONException e) {}
            try { callback_date_update = job.getString("trx_callback_date_update"); } catch (JSONException e) {}
            try { completed_status = job.getString("trx_completed_status"); } catch (JSONException e) {}
            try { refund_status = job.getString("trx_refund_status"); } catch (JSONException e) {}

            try { profit = job.getInt("trx_profit"); } catch (JSONException e) {}

        } catch (JSONException e) { }
    }

    /**
     * Writes every field under the same key the string constructor reads. sale_price is written as
     * stored, not with the fallback that getSalePrice applies.
     */
    public JSONObject toJSON(){
        JSONObject jo = new JSONObject();

        try {

            jo.put("trx_type", type);
            jo.put("trx_name", name);
            jo.put("trx_detail", detail);
            jo.put("trx_uxid", uxid);
            jo.put("trx_number", number);
            jo.put("trx_srv_code", srv_code);
            jo.put("trx_vcr_code", vcr_code);
            jo.put("trx_price", price);
            jo.put("trx_sale_price", sale_price);
            jo.put("trx_phone", phone);
            jo.put("trx_idcust", idcust);
            jo.put("trx_status_code", status_code);
            jo.put("trx_status_info", status_info);
            jo.put("trx_date", date);
            jo.put("trx_hour", hour);
            jo.put("trx_day", day);
            jo.put("trx_month", month);
            jo.put("trx_year", year);
            // Puts "trx_day" again with the same value. A second put replaces the first entry, so
            // the output holds one "trx_day" key.
            jo.put("trx_day", day);
            jo.put("trx_timestamp", timestamp);
            jo.put("trx_account_type", account_type);
            jo.put("trx_account_uxid", account_uxid);

            jo.put("trx_callback_uxid", callback_uxid);
            jo.put("trx_callback_code", callback_code);
            jo.put("trx_callback_phone", callback_phone);
            jo.put("trx_callback_idcust", callback_idcust);
            jo.put("trx_callback_sequence", callback_sequence);
            jo.put("trx_callback_status", callback_status);
            jo.put("trx_callback_sn", callback_sn);
            jo.put("trx_callback_note", callback_note);
            jo.put("trx_callback_price", callback_price);
            jo.put("trx_callback_trxid_api", callback_trxid_api);
            jo.put("trx_callback_date_insert", callback_date_insert);
            jo.put("trx_callback_date_update", callback_date_update);
            jo.put("trx_completed_status", completed_status);
            jo.put("trx_refund_status", refund_status);

            jo.put("trx_profit", profit);

        } catch (JSONException e) { }

        return jo;
    }

    /**
     * Compact JSON text of toJSON. Passing it to new Trx(String) gives back a record with the same
     * field values.
     */
    public String getString(){
        return toJSON().toString();
    }

    public String getAccountType() {
        return account_type;
    }

    public String getAccountUxid() {
        return account_uxid;
    }

    public String getCallbackCode() {
        return callback_code;
    }

    public String getCallbackDateInsert() {
        return callback_date_insert;
    }

    public String getCallbackDateUpdate() {
        return callback_date_update;
    }

    public String getCallbackIdcust() {
        return callback_idcust;
    }

    public String getCallbackNote() {
        return callback_note;
    }

    public String getCallbackPhone() {
        return callback_phone;
    }

    public int getCallbackPrice() {
        return callback_price;
    }

    public String getCallbackSequence() {
        return callback_sequence;
    }

    public String getCallbackSn() {
        return callback_sn;
    }

    public String getCallbackStatus() {
        return callback_status;
    }

    public String getCallbackTrxidApi() {
        return callback_trxid_api;
    }

    public String getCallbackUxid() {
        return callback_uxid;
    }

    /**
     * Returns the completed_status field, which is "0" unless it was set or parsed.
     */
    public String getCompleteStatus() {
        return completed_status;
    }

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public String getDetail() {
        return detail;
    }

    public String getHour() {
        return hour;
    }

    public String getIdcust() {
        return idcust;
    }

    public String getMonth() {
        return month;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPhone() {
        return phone;
    }

    public int getPrice() {
        return price;
    }

    public int getProfit() {
        return profit;
    }

    /**
     * Returns "0" unless the refund status was set or parsed.
     */
    public String getRefundStatus() {
        return refund_status;
    }

    /**
     * Falls back to the full price whenever no positive sale price is stored. For example,
     * sale_price 0 and price 5000 returns 5000, sale_price -1 and price 5000 returns 5000, and
     * sale_price 4500 and price 5000 returns 4500.
     */
    public int getSalePrice() {
        int final_price = sale_price;
        //Jika sale_price <= 0, pakai price penuh
        if(sale_price <= 0){ final_price = price; }

        return final_price;
    }

    public String getSrvCode() {
        return srv_code;
    }

    public String getStatusCode() {
        return status_code;
    }

    public String getStatusInfo() {
        return status_info;
    }

    /**
     * Returns the stored int as it is. Parsed records without "trx_timestamp" return 0.
     */
    public int getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getUxid() {
        return uxid;
    }

    public String getVcrCode() {
        return vcr_code;
    }

    public String getYear() {
        return year;
    }

    public void setAccountType(String account_type) {
        this.account_type = account_type;
    }

    public void setAccountUxid(String account_uxid) {
        this.account_uxid = account_uxid;
    }

    public void setCallbackCode(String callback_code) {
        this.callback_code = callback_code;
    }

    public void setCallbackDateInsert(String callback_date_insert) {
        this.callback_date_insert = callback_date_insert;
    }

    public void setCallbackDateUpdate(String callback_date_update) {
        this.callback_date_update = callback_date_update;
    }

    public void setCallbackIdcust(String callback_idcust) {
        this.callback_idcust = callback_idcust;
    }

    public void setCallbackNote(String callback_note) {
        this.callback_note = callback_note;
    }

    public void setCallbackPhone(String callback_phone) {
        this.callback_phone = callback_phone;
    }

    public void setCallbackPrice(int callback_price) {
        this.callback_price = callback_price;
    }

    public void setCallbackSequence(String callback_sequence) {
        this.callback_sequence = callback_sequence;
    }

    public void setCallbackSn(String callback_sn) {
        this.callback_sn = callback_sn;
    }

    public void setCallbackStatus(String callback_status) {
        this.callback_status = callback_status;
    }

    public void setCallbackTrxidApi(String callback_trxid_api) {
        this.callback_trxid_api = callback_trxid_api;
    }

    public void setCallbackUxid(String callback_uxid) {
        this.callback_uxid = callback_uxid;
    }

    public void setCompleteStatus(String completed_status) {
        this.completed_status = completed_status;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setIdcust(String idcust) {
        this.idcust = idcust;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setProfit(int profit) {
        this.profit = profit;
    }

    public void setRefundStatus(String refund_status) {
        this.refund_status = refund_status;
    }

    /**
     * Stores the raw value. A value of 0 or less makes getSalePrice return price instead.
     */
    public void setSalePrice(int sale_price) {
        this.sale_price = sale_price;
    }

    public void setSrvCode(String srv_code) {
        this.srv_code = srv_code;
    }

    public void setStatusCode(String status_code) {
        this.status_code = status_code;
    }

    public void setStatusInfo(String status_info) {
        this.status_info = status_info;
    }

    /**
     * Replaces only the timestamp. The date, hour, day, month and year strings are not worked out
     * again from it.
     */
    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Replaces the uxid generated by the default constructor. This value is what toJSON writes
     * under "trx_uxid".
     */
    public void setUxid(String uxid) {
        this.uxid = uxid;
    }

    public void setVcrCode(String vcr_code) {
        this.vcr_code = vcr_code;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
