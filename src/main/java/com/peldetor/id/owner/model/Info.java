package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news item sent to the owner; id orders the items for paging, mapped to "info_"-prefixed JSON keys.
 */
public class Info {

    private int id = 0;
    private String uxid = "";
    private String title = "";
    private String text = "";
    private String image = "";
    private int timestamp = 0;

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Info(String data) {
        try {
            JSONObject job = new JSONObject(data);
            id = job.optInt("info_id", id);
            uxid = job.optString("info_uxid", uxid);
            title = job.optString("info_title", title);
            text = job.optString("info_text", text);
            image = job.optString("info_image", image);
            timestamp = job.optInt("info_timestamp", timestamp);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("info_id", id);
            jo.put("info_uxid", uxid);
            jo.put("info_title", title);
            jo.put("info_text", text);
            jo.put("info_image", image);
            jo.put("info_timestamp", timestamp);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public int getId() { return id; }
    public String getUxid() { return uxid; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getImage() { return image; }
    public int getTimestamp() { return timestamp; }
}
