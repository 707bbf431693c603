/*
 * Holds one voucher product entry, with its codes, provider and operator names, description,
 * status and three prices kept as doubles, and moves it to and from JSON under "vcr_" keys. The
 * default constructor only gives it a generated uxid. The string constructor fills fields from the
 * JSON, and toJSON and getString write the same keys back. The getters and setters read and store
 * each field without any change.
 */
package com.peldetor.id.owner.model;

import com.gentatekno.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Vcr {

    private String id = "";
    private String uxid = "";
    private String type = "";
    private String srv_code = "";
    private String provider = "";
    private String provider_sub = "";
    private String operator = "";
    private String operator_sub = "";
    private String code = "";
    private String description = "";
    private String status = "";
    /**
     * The three prices are doubles here, while the transaction record keeps its prices as ints.
     */
    private double bprice = 0;
    private double price = 0;
    private double sale_price = 0;

    /**
     * Only the uxid is generated, with the "VCR" prefix passed to TimeFunc.generateUxid. All other
     * fields keep their "" or 0 defaults.
     */
    public Vcr(){
        this.uxid = TimeFunc.generateUxid("VCR");
    }

    /**
     * Invalid JSON is caught by the outer catch and leaves every field at its default. Each key
     * before the last has its own try, so one missing key skips only that field.
     */
    public Vcr(String data){
        try {
            JSONObject job = new JSONObject(data);

            try { id = job.getString("vcr_id"); } catch (JSONException e) { }
            try { uxid = job.getString("vcr_uxid"); } catch (JSONException e) { }
            try { type = job.getString("vcr_type"); } catch (JSONException e) { }
            try { srv_code = job.getString("vcr_srv_code"); } catch (JSONException e) { }
            try { provider = job.getString("vcr_provider"); } catch (JSONException e) { }
            try { provider_sub = job.getString("vcr_provider_sub"); } catch (JSONException e) { }
            try { operator = job.getString("vcr_operator"); } catch (JSONException e) { }
            try { operator_sub = job.getString("vcr_operator_sub"); } catch (JSONException e) { }
            try { code = job.getString("vcr_code"); } catch (JSONException e) { }
            try { description = job.getString("vcr_description"); } catch (JSONException e) { }
            try { status = job.getString("vcr_status"); } catch (JSONException e) { }
            // getDouble also reads whole numbers, so a value written as 1500 is stored as 1500.0.
            try { bprice = job.getDouble("vcr_bprice"); } catch (JSONException e) { }
            try { price = job.getDouble("vcr_price"); } catch (JSONException e) { }
            // This read has no try of its own. A missing "vcr_sale_price" goes to the outer catch
            // and sale_price stays 0, but every earlier field has already been set by then.
            sale_price = job.getDouble("vcr_sale_price");

        } catch (JSONException e) { }
    }

    /**
     * Writes every field under the same key the string constructor reads. The prices go in as
     * doubles, so 1500.0 is written as a number.
     */
    public JSONObject toJSON(){
        JSONObject jo = new JSONObject();

        try {

            jo.put("vcr_id", id);
            jo.put("vcr_uxid", uxid);
            jo.put("vcr_type", type);
            jo.put("vcr_srv_code", srv_code);
            jo.put("vcr_provider", provider);
            jo.put("vcr_provider_sub", provider_sub);
            jo.put("vcr_operator", operator);
            jo.put("vcr_operator_sub", operator_sub);
            jo.put("vcr_code", code);
            jo.put("vcr_description", description);
            jo.put("vcr_status", status);
            jo.put("vcr_bprice", bprice);
            jo.put("vcr_price", price);
            jo.put("vcr_sale_price", sale_price);

        } catch (JSONException e) { }

        return jo;
    }

    public String getString(){
        return toJSON().toString();
    }

    public double getBprice() {
        return bprice;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getOperator() {
        return operator;
    }

    public String getOperatorSub() {
        return operator_sub;
    }

    public double getPrice() {
        return price;
    }

    public String getProvider() {
        return provider;
    }

    public String getProviderSub() {
        return provider_sub;
    }

    /**
     * Returns sale_price as stored, even when it is 0. There is no fallback to price here as there
     * is in the transaction record.
     */
    public double getSalePrice() {
        return sale_price;
    }

    public String getSrvCode() {
        return srv_code;
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getUxid() {
        return uxid;
    }

    public void setBprice(double bprice) {
        this.bprice = bprice;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setOperatorSub(String operator_sub) {
        this.operator_sub = operator_sub;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setProviderSub(String provider_sub) {
        this.provider_sub = provider_sub;
    }

    /**
     * Stores the value as given. No check is made against price or bprice.
     */
    public void setSalePrice(double sale_price) {
        this.sale_price = sale_price;
    }

    public void setSrvCode(String srv_code) {
        this.srv_code = srv_code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Replaces the uxid generated by the default constructor. This value is what toJSON writes
     * under "vcr_uxid".
     */
    public void setUxid(String uxid) {
        this.uxid = uxid;
    }
}
