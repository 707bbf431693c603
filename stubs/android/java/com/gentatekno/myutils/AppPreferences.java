// Replaces com.gentatekno.myutils.AppPreferences (maker's library, not served): typed access to the app's
// default SharedPreferences file.
package com.gentatekno.myutils;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) { return prefs.getString(key, def); }

    public void saveString(String key, String value) { prefs.edit().putString(key, value).apply(); }

    public boolean getBoolean(String key, boolean def) { return prefs.getBoolean(key, def); }

    public void saveBoolean(String key, boolean value) { prefs.edit().putBoolean(key, value).apply(); }

    public int getInteger(String key, int def) { return prefs.getInt(key, def); }

    public void saveInteger(String key, int value) { prefs.edit().putInt(key, value).apply(); }
}
