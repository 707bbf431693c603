/*
 * Represents one feed post: its owner (account uxid), a snapshot of the author under unprefixed
 * "otl_" keys, its type and content (text, title, detail, image, youtube, link), per-viewer flags
 * and counters, and a timestamp. The no-argument constructor starts a new post with a generated
 * "POST" uxid and the current TimeFunc timestamp. The string constructor restores a post from
 * JSON, reading exactly the keys toJSON writes. Flags are strings defaulting to "0", while
 * counters and id are ints defaulting to 0, and both directions keep those types, so getString
 * followed by the string constructor keeps every non-null value.
 */
package com.peldetor.id.owner.model;

import com.gentatekno.myutils.TimeFunc;

import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    public Post() {
        this.uxid = TimeFunc.generateUxid("POST");
        this.timestamp=TimeFunc.getTimestamp();
    }

    /**
     * Unlike the String ids in the Payment, Photo and Pic models, this id is an int, read with
     * getInt and written as a number. A non-numeric post_id leaves it at 0.
     */
    private int id=0;
    private String uxid="";
    private String account_uxid="";

    /**
     * The author fields use "otl_" keys without the "post_" prefix in both directions, so JSON
     * from elsewhere must use the same bare names for these fields to be read.
     */
    private String otl_uxid="";
    private String otl_username="";
    private String otl_realname="";
    private String otl_avatar="";


    private String type="";

    private String text="";

    private String title="";
    private String detail="";
    private String image="";
    private String youtube="";
    private String link="";

    /**
     * Flags are kept as strings with "0" as the default, and toJSON writes them back as strings.
     * getIsLike and the other flag getters return that text, so comparisons on them are string
     * comparisons.
     */
    private String is_like="0";
    private String is_share="0";
    private String is_self="0";
    private String is_admin="0";

    /**
     * Counters default to 0 and change only through the JSON constructor or their setters; no
     * method here increments them.
     */
    private int view=0;
    private int like=0;
    private int comment=0;
    private int share=0;

    private int timestamp=0;

    /**
     * Each key gets its own try, so a post missing, for example, post_youtube still loads every
     * other field. A string that is not JSON leaves all defaults, with uxid "" and timestamp 0,
     * because this constructor generates neither.
     */
    public Post(String strJson) {
        //==============================================================================================
        //get Post from JSON
        //==============================================================================================
        try {
            JSONObject json = new JSONObject(strJson);

            try {
                this.id = json.getInt("post_id");
            }catch (JSONException r){}
            try {
                this.uxid = json.getString("post_uxid");
            }catch (JSONException r){}

            try {
                this.account_uxid = json.getString("post_account_uxid");
            }catch (JSONException r){}

            try {
                this.otl_uxid = json.getString("otl_uxid");
            }catch (JSONException r){}
            try {
                this.otl_username = json.getString("otl_username");
            }catch (JSONException r){}
            try {
                this.otl_realname = json.getString("otl_realname");
            }catch (JSONException r){}
            try {
                this.otl_avatar = json.getString("otl_avatar");
            }catch (JSONException r){}

            try {
                this.type = json.getString("post_type");
            }catch (JSONException r){}

            try {
                this.text = json.getString("post_text");
            }catch (JSONException r){}
            try {
                this.title = json.getString("post_title");
            }catch (JSONException r){}
            try {
                this.detail = json.getString("post_detail");
            }catch (JSONException r){}
            try {
                this.image = json.getString("post_image");
            }catch (JSONException r){}
            try {
                this.youtube = json.getString("post_youtube");
            }catch (JSONException r){}
            try {
                this.link = json.getString("post_link");
            }catch (JSONException r){}

            try {
                this.is_like = json.getString("post_is_like");
            }catch (JSONException r){}
            try {
                this.is_share = json.getString("post_is_share");
            }catch (JSONException r){}
            try {
                this.is_self = json.getString("post_is_self");
            }catch (JSONException r){}
            try {
                this.is_admin = json.getString("post_is_admin");
            }catch (JSONException r){}

            // A count that is present but not numeric makes getInt throw, so that one count stays
            // 0 while the later reads still run.
            try {
                this.view = json.getInt("post_view");
            }catch (JSONException r){}
            try {
                this.like = json.getInt("post_like");
            }catch (JSONException r){}
            try {
                this.comment = json.getInt("post_comment");
            }catch (JSONException r){}
            try {
                this.share = json.getInt("post_share");
            }catch (JSONException r){}

            // This last read is unguarded. A missing post_timestamp is caught by the outer handler
            // after all other fields are filled, leaving timestamp at 0.
            this.timestamp = json.getInt("post_timestamp");
        } catch (JSONException e) {}
    }

    /**
     * Writes all 23 fields on each call. A String field set to null through a setter is left out,
     * because put with null removes the key, so re-parsing restores its default: "" in general, or
     * "0" for the flags.
     */
    public JSONObject toJSON(){
        JSONObject json = new JSONObject();
        try {
            json.put("post_id",this.id);
            json.put("post_uxid",this.uxid);
            json.put("post_account_uxid",this.account_uxid);

            json.put("otl_uxid",this.otl_uxid);
            json.put("otl_username",this.otl_username);
            json.put("otl_realname",this.otl_realname);
            json.put("otl_avatar",this.otl_avatar);

            json.put("post_type",this.type);
            json.put("post_text",this.text);
            json.put("post_title",this.title);
            json.put("post_detail",this.detail);
            json.put("post_image",this.image);
            json.put("post_youtube",this.youtube);
            json.put("post_link",this.link);

            json.put("post_is_like",this.is_like);
            json.put("post_is_share",this.is_share);
            json.put("post_is_self",this.is_self);
            json.put("post_is_admin",this.is_admin);

            json.put("post_view",this.view);
            json.put("post_like",this.like);
            json.put("post_comment",this.comment);
            json.put("post_share",this.share);

            json.put("post_timestamp",this.timestamp);
        } catch (JSONException e) {}
        return json;
    }



    /**
     * Returns the text form of toJSON, which the string constructor reads back.
     */
    public String getString(){
        return toJSON().toString();
    }


    public String getAccountUxid() {
        return this.account_uxid;
    }

    public int getComment() {
        return this.comment;
    }

    public String getDetail() {
        return this.detail;
    }

    public int getId() {
        return this.id;
    }

    public String getImage() {
        return this.image;
    }

    public String getIsAdmin() {
        return this.is_admin;
    }

    public String getIsLike() {
        return this.is_like;
    }

    public String getIsSelf() {
        return this.is_self;
    }

    public String getIsShare() {
        return this.is_share;
    }

    public int getLike() {
        return this.like;
    }

    public String getLink() {
        return this.link;
    }

    public String getOtlAvatar() {
        return this.otl_avatar;
    }

    public String getOtlRealname() {
        return this.otl_realname;
    }

    public String getOtlUsername() {
        return this.otl_username;
    }

    public String getOtlUxid() {
        return this.otl_uxid;
    }

    public int getShare() {
        return this.share;
    }

    public String getText()
    {
        return this.text;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    public String getUxid() {
        return this.uxid;
    }

    public int getView() {
        return this.view;
    }

    public String getYoutube() {
        return this.youtube;
    }

    public void setAccountUxid(String account_uxid) {
        this.account_uxid = account_uxid;
    }

    public void setComment(int comment) {
        this.comment = comment;

    }

    public void setDetail(String datel) {
        this.detail = datel;
    }

    /**
     * Takes an int to match the field, and toJSON writes it under post_id as a number.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setIsAdmin(String is_admin) {
        this.is_admin = is_admin;
    }

    /**
     * Stores the flag exactly as given; no check limits it to "0" or any other value, and toJSON
     * writes it back unchanged.
     */
    public void setIsLike(String is_like) {

        this.is_like = is_like;
    }

    public void setIsSelf(String is_self) {
        this.is_self = is_self;
    }

    public void setIsShare(String is_share) {
        this.is_share = is_share;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public void setLink( String link) {
        this.link = link;
    }

    public void setOtlAvatar( String otl_avatar) {
        this.otl_avatar = otl_avatar;
    }

    public void setOtlRealname( String otl_realname) {
        this.otl_realname = otl_realname;
    }

    public void setOtlUsername( String otl_username) {
        this.otl_username = otl_username;
    }

    public void setOtlUxid( String otl_uxid) {
        this.otl_uxid = otl_uxid;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public void setText(String text) {
        this.text=text;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle( String title) {
        this.title = title;
    }

    public void setType( String type) {
        this.type = type;
    }

    /**
     * Replaces the generated uxid, and toJSON writes whatever is stored here as post_uxid.
     */
    public void setUxid( String uxid) {
        this.uxid = uxid;
    }

    public void setView(int view) {

        this.view = view;
    }

    public void setYoutube( String youtube) {
        this.youtube = youtube;
    }


}
