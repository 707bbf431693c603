// Replaces the backend's "file" module: the outlet's File Data, the files the server keeps for it (logos, photos...).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Records in table "fdata": fdata_id, fdata_name, fdata_path (under /files/), fdata_size (bytes), fdata_space, fdata_timestamp. */
class File implements StubServer.Module {
    static final int PAGE = 20;

    @Override
    public Object call(String action, Req r) throws Exception {
        List<JSONObject> files = new ArrayList<>(r.db.where("fdata", "otl_uxid", r.otl(r.account()).getString("otl_uxid")));
        Collections.reverse(files);
        int from = r.num("last_count") == null ? 0 : Math.max(0, r.num("last_count").intValue());
        switch (action) {
            case "file_list":
                long bytes = 0;
                for (JSONObject f : files) bytes += f.optLong("fdata_size");
                return page(files, from).put("file_space", "Total " + files.size() + " file, " + space(bytes));
            case "file_search":
                String q = r.p("search").trim().toLowerCase();
                files.removeIf(f -> !f.optString("fdata_name").toLowerCase().contains(q));
                return page(files, from);
            default:
                return null;
        }
    }

    /** Records a file the server stored for the outlet, in place of the file at path replaced (if any). */
    static void stored(Store db, String otl, String path, String name, int size, String replaced) throws JSONException {
        db.all("fdata").removeIf(f -> f.optString("otl_uxid").equals(otl) && f.optString("fdata_path").equals(replaced));
        db.add("fdata", new JSONObject().put("fdata_id", Store.uxid()).put("fdata_name", name).put("fdata_path", path)
                .put("fdata_size", size).put("fdata_space", space(size)).put("fdata_timestamp", System.currentTimeMillis() / 1000)
                .put("otl_uxid", otl));
    }

    /** Drops the record of a file the server no longer keeps. */
    static void dropped(Store db, String path) {
        db.all("fdata").removeIf(f -> f.optString("fdata_path").equals(path));
    }

    static String space(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }

    private static JSONObject page(List<JSONObject> files, int from) throws JSONException {
        return new JSONObject().put("file_list", new JSONArray(files.subList(Math.min(from, files.size()), Math.min(from + PAGE, files.size()))));
    }
}
