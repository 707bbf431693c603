/*
 * Describes one stored photo: ownership links (parent, reference and account uxids), title and
 * detail text, the image name with its url filename, host and url, and a creation timestamp,
 * serialized under "photo_" keys. Two constructors create new photos with a generated "PHT" uxid
 * and the current TimeFunc timestamp, and one of them also takes host and image. The string
 * constructor restores a photo from the JSON that toJSON produces. Every field toJSON writes is
 * read back, so getString followed by the string constructor reproduces the same values.
 */
package com.peldetor.id.owner.model;

import com.gentatekno.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo {
    public Photo() {
        this.uxid = TimeFunc.generateUxid("PHT");
        this.timestamp=TimeFunc.getTimestamp();
    }

    /**
     * Starts the same way as the no-argument constructor, then adds host and image. The id, url
     * and remaining text fields stay "".
     */
    public Photo(String host, String image) {
        this.uxid = TimeFunc.generateUxid("PHT");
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
    private String image_url_filename="";

    private String host="";
    private String url="";

    /**
     * Set to the TimeFunc timestamp by the two creating constructors. It stays 0 when the photo is
     * restored from JSON that lacks photo_timestamp.
     */
    private int timestamp=0;



    /**
     * Each key is guarded separately, so a partial object still fills the fields it has. An
     * unparsable string or a missing key leaves the default. Unlike the other constructors,
     * nothing is generated here, so a photo without photo_uxid keeps uxid as "".
     */
    public Photo(String strJson) {
        //==============================================================================================
        //get Photo from JSON
        //==============================================================================================
        try {
            JSONObject json = new JSONObject(strJson);
            try {
                this.id = json.getString("photo_id");
            }catch (JSONException r){}
            try {
                this.uxid = json.getString("photo_uxid");
            }catch (JSONException r){}

            try {
                this.type = json.getString("photo_type");
            }catch (JSONException r){}
            try {
                this.parent_uxid = json.getString("photo_parent_uxid");
            }catch (JSONException r){}
            try {
                this.reference_uxid = json.getString("photo_reference_uxid");
            }catch (JSONException r){}
            try {
                this.account_uxid = json.getString("photo_account_uxid");
            }catch (JSONException r){}

            try {
                this.title = json.getString("photo_title");
            }catch (JSONException r){}
            try {
                this.detail = json.getString("photo_detail");
            }catch (JSONException r){}

            try {
                this.image = json.getString("photo_image");
            }catch (JSONException r){}
            try {
                this.image_url_filename = json.getString("photo_image_url_filename");
            }catch (JSONException r){}

            try {
                this.host = json.getString("photo_host");
            }catch (JSONException r){}
            try {
                this.url = json.getString("photo_url");
            }catch (JSONException r){}

            // Only this read lacks its own try. Since it is last, a missing timestamp leaves it at
            // 0 without losing any field read before it.
            this.timestamp = json.getInt("photo_timestamp");
        } catch (JSONException e) {}
    }

    /**
     * Builds a new object with all thirteen fields on each call. A String field set to null
     * through its setter is omitted, since put with null removes the key, and the string
     * constructor then keeps its "" default for it.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("photo_id",this.id);
            json.put("photo_uxid",this.uxid);
            json.put("photo_type",this.type);
            json.put("photo_parent_uxid",this.parent_uxid);
            json.put("photo_reference_uxid",this.reference_uxid);
            json.put("photo_account_uxid",this.account_uxid);

            json.put("photo_title",this.title);
            json.put("photo_detail",this.detail);

            json.put("photo_image",this.image);
            json.put("photo_image_url_filename",this.image_url_filename);

            json.put("photo_host",this.host);
            json.put("photo_url",this.url);

            json.put("photo_timestamp",this.timestamp);

        } catch (JSONException e) {}
        return json;
    }


    /**
     * Serializes through toJSON, so the same key set and null handling apply here. This is the
     * form the string constructor reads back.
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

    public String getImageUrlFilename() {
        return this.image_url_filename;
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

    public void setImageUrlFilename( String s) {
        this.image_url_filename = s;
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
