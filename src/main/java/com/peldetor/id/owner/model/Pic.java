/*
 * Holds one picture record shaped like Photo minus the image url filename: ownership uxids, title,
 * detail, image with host and url, and a timestamp, all stored under "pic_" keys. New pictures
 * come from the no-argument or host-and-image constructors, which generate a "PIC" uxid and take
 * the current TimeFunc timestamp. Saved pictures come back through the string constructor. toJSON
 * and the string constructor share one set of twelve keys, so a record whose strings are non-null
 * survives getString and re-parsing unchanged.
 */
package com.peldetor.id.owner.model;

import com.gentatekno.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Pic {
    public Pic() {
        this.uxid = TimeFunc.generateUxid("PIC");
        this.timestamp=TimeFunc.getTimestamp();
    }

    /**
     * Only host and image come from the arguments. The other strings stay "" until their setters
     * are called.
     */
    public Pic(String host, String image) {
        this.uxid = TimeFunc.generateUxid("PIC");
        this.timestamp=TimeFunc.getTimestamp();
        this.host = host;
        this.image = image;
    }

    private String id="";
    private String uxid="";
    private String type="";
    private String parent_uxid="";
    private String reference_uxid="";
    private String account_uxid="";

    private String title="";
    private String detail="";

    private String image="";


    private String host="";
    private String url="";

    private int timestamp=0;

    /**
     * Failure handling is per key: a missing or wrong-typed entry keeps that field's default, and
     * text that is not a JSON object keeps all defaults. The uxid and timestamp are not generated
     * here, so they stay "" and 0 when absent.
     */
    public Pic(String strJson) {
        //==============================================================================================
        //get Pic from JSON
        //==============================================================================================
        try {
            JSONObject json = new JSONObject(strJson);
            try {
                this.id = json.getString("pic_id");
            }catch (JSONException r){}
            try {
                this.uxid = json.getString("pic_uxid");
            }catch (JSONException r){}

            try {
                this.type = json.getString("pic_type");
            }catch (JSONException r){}
            try {
                this.parent_uxid = json.getString("pic_parent_uxid");
            }catch (JSONException r){}
            try {
                this.reference_uxid = json.getString("pic_reference_uxid");
            }catch (JSONException r){}
            try {
                this.account_uxid = json.getString("pic_account_uxid");
            }catch (JSONException r){}

            try {
                this.title = json.getString("pic_title");
            }catch (JSONException r){}
            try {
                this.detail = json.getString("pic_detail");
            }catch (JSONException r){}

            try {
                this.image = json.getString("pic_image");
            }catch (JSONException r){}

            try {
                this.host = json.getString("pic_host");
            }catch (JSONException r){}
            try {
                this.url = json.getString("pic_url");
            }catch (JSONException r){}

            // This read is unguarded, but as the final step its failure is caught by the outer
            // handler and only costs the timestamp.
            this.timestamp = json.getInt("pic_timestamp");
        } catch (JSONException e) {}
    }

    /**
     * Creates a new object per call. Strings set to null by a setter are left out, because put
     * with null removes the key, and re-parsing then yields "" for them.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("pic_id",this.id);
            json.put("pic_uxid",this.uxid);
            json.put("pic_type",this.type);
            json.put("pic_parent_uxid",this.parent_uxid);
            json.put("pic_reference_uxid",this.reference_uxid);
            json.put("pic_account_uxid",this.account_uxid);

            json.put("pic_title",this.title);
            json.put("pic_detail",this.detail);

            json.put("pic_image",this.image);

            json.put("pic_host",this.host);
            json.put("pic_url",this.url);

            json.put("pic_timestamp",this.timestamp);

        } catch (JSONException e) {}
        return json;
    }


    /**
     * Returns the text form of toJSON, which is the input the string constructor expects.
     */
    public String getString(){
        return toJSON().toString();
    }
    public String getAccountUxid() {
        return this.account_uxid;
    }

    public String getDetail() {
        return this.detail;
    }

    public String getHost() {
        return this.host;
    }

    public String getId() {
        return this.id;
    }

    public String getImage() {
        return this.image;
    }

    public String getParentUxid() {
        return this.parent_uxid;
    }

    public String getReferenceUxid() {
        return this.reference_uxid;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUxid() {
        return this.uxid;
    }

    public void setAccountUxid( String s) {
        this.account_uxid = s;
    }

    public void setDetail( String s) {
        this.detail = s;
    }

    public void setHost( String s) {
        this.host = s;
    }

    public void setId( String s) {
        this.id = s;
    }

    public void setImage( String s) {
        this.image = s;
    }

    public void setParentUxid( String s) {
        this.parent_uxid = s;
    }

    public void setReferenceUxid( String s) {

        this.reference_uxid = s;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;

    }

    public void setTitle( String s) {
        this.title = s;
    }

    public void setType( String s) {
        this.type = s;
    }

    public void setUrl( String s) {
        this.url = s;
    }

    public void setUxid( String s) {
        this.uxid = s;
    }



}
