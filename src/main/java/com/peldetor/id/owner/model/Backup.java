package com.peldetor.id.owner.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A database backup file of the outlet, mapped to "backup_"-prefixed JSON keys.
 */
public class Backup {

    private String id = "";
    private String name = "";
    private String space = "";

    public Backup() {
    }

    /**
     * Rebuilds a record from JSON text. A missing key keeps that field at its default; text that is
     * not a JSON object leaves every field at its default.
     */
    public Backup(String data) {
        try {
            JSONObject job = new JSONObject(data);
            id = job.optString("backup_id", id);
            name = job.optString("backup_name", name);
            space = job.optString("backup_space", space);
        } catch (JSONException e) { }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("backup_id", id);
            jo.put("backup_name", name);
            jo.put("backup_space", space);
        } catch (JSONException e) { }
        return jo;
    }

    public String getString() {
        return toJSON().toString();
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getSpace() { return space; }
}
