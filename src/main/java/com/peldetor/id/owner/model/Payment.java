/*
 * Records one payment (value, type, parent and worker references, free-text detail and a
 * timestamp) and moves it to and from JSON under "payment_" keys. The no-argument constructor is
 * for new records and fills uxid, token and timestamp from TimeFunc. The string constructor leaves
 * those at "" or 0 unless the JSON supplies them. toJSON writes every field plus two date strings
 * derived from the timestamp; the string constructor ignores those strings, so a round trip
 * through getString recomputes them instead of copying them.
 */
package com.peldetor.id.owner.model;

import com.gentatekno.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment {
    public Payment() {
        this.uxid = TimeFunc.generateUxid("PY");
        this.token= TimeFunc.generateToken();
        this.timestamp=TimeFunc.getTimestamp();
    }

    private String id="";
    private String uxid="";
    private String token="";
    private String type="";
    private String parent_uxid="";
    private String worker_type="";
    private String worker_uxid="";
    private String worker_realname="";
    private String detail="";
    private double value=0;
    private int timestamp=0;


    /**
     * Parses each key in its own try, so an absent or wrong-typed key keeps the field default.
     * Input that is not a JSON object leaves the whole record at defaults, with uxid and token
     * empty, because no generation happens here.
     */
    public Payment(String strJson) {
        //==============================================================================================
        //get Payment from JSON
        //==============================================================================================
        try {
            JSONObject json = new JSONObject(strJson);
            try {
                this.id = json.getString("payment_id");
            }catch (JSONException r){}
            try {
                this.uxid = json.getString("payment_uxid");
            }catch (JSONException r){}
            try {
                this.token = json.getString("payment_token");
            }catch (JSONException r){}
            try {
                this.type = json.getString("payment_type");
            }catch (JSONException r){}
            try {
                this.parent_uxid = json.getString("payment_parent_uxid");
            }catch (JSONException r){}
            try {
                this.worker_type = json.getString("payment_worker_type");
            }catch (JSONException r){}
            try {
                this.worker_uxid = json.getString("payment_worker_uxid");
            }catch (JSONException r){}
            try {
                this.worker_realname = json.getString("payment_worker_realname");
            }catch (JSONException r){}
            try {
                this.detail = json.getString("payment_detail");
            }catch (JSONException r){}
            try {
                this.value = json.getDouble("payment_value");
            }catch (JSONException r){}
            // This last read has no inner try. If the timestamp is missing, the outer catch
            // swallows the error after all other fields are already set, and timestamp stays 0.
            this.timestamp = json.getInt("payment_timestamp");
        } catch (JSONException e) {}
    }

    /**
     * put with a double throws for NaN or infinite values, so such a value ends the try early.
     * payment_value and every key after it, including both dates and the timestamp, are then left
     * out, while the earlier keys stay.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("payment_id",this.id);
            json.put("payment_uxid",this.uxid);
            json.put("payment_token",this.token);
            json.put("payment_type",this.type);
            json.put("payment_parent_uxid",this.parent_uxid);
            json.put("payment_worker_type",this.worker_type);
            json.put("payment_worker_uxid",this.worker_uxid);
            json.put("payment_worker_realname",this.worker_realname);
            json.put("payment_detail",this.detail);
            json.put("payment_value",this.value);
            // Both date strings are computed from the stored timestamp at call time, so a change
            // made with setTimestamp shows up in them on the next toJSON.
            json.put("payment_date", TimeFunc.getDate(this.timestamp));
            json.put("payment_date_time", TimeFunc.getDateTime(this.timestamp));
            json.put("payment_timestamp",this.timestamp);

        } catch (JSONException e) {}
        return json;
    }

    public String getString(){
        return toJSON().toString();
    }

    public String getDetail() {
        return this.detail;
    }

    public String getId() {
        return this.id;
    }

    public String getParentUxid() {
        return this.parent_uxid;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public String getToken() {
        return this.token;
    }

    public String getType() {
        return this.type;
    }

    public String getUxid() {
        return this.uxid;
    }

    public double getValue() {
        return this.value;

    }

    public String getWorkerRealname() {
        return worker_realname;
    }

    public String getWorkerType() {
        return worker_type;
    }

    public String getWorkerUxid()
    {
        return this.worker_uxid;

    }

    public void setDetail( String s) {
        this.detail = s;
    }

    public void setId( String s) {
        this.id = s;
    }

    public void setParentUxid( String s) {
        this.parent_uxid = s;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setToken( String s) {
        this.token = s;
    }

    public void setType( String s) {

        this.type = s;
    }

    public void setUxid( String s) {
        this.uxid = s;
    }

    public void setValue(double s) {
        this.value = s;

    }
    public void setWorkerRealname( String  s) {
        this.worker_realname = s;
    }
    public void setWorkerType( String s) {
        this.worker_type = s;
    }

    public void setWorkerUxid( String s) {
        this.worker_uxid = s;
    }

}
