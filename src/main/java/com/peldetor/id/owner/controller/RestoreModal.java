/*
 * Shows a full-screen dialog that lists server-side database backups, filters them by search text,
 * loads more rows as the user scrolls down, and restores or deletes the tapped backup after a
 * confirmation. open builds the dialog and wires its listeners; dataLoad and dataSearch fetch a
 * first page and replace the list, while dataLoadOlder and dataSearchOlder append the next page,
 * using the adapter's row count as the offset. The onSearch flag keeps typing and scroll requests
 * from overlapping, and each list response clears it and calls searchAgain to send text typed in
 * the meantime. Every request posts form parameters to a path under the protocolHost preference,
 * with a persistent cookie store. List responses carry a JSON backup_list of backup strings;
 * restore and delete responses carry a status and a message.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.BackupSelectAdapter;
import com.peldetor.id.owner.model.Backup;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.mymaterial.widget.TextView;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds list state shared by the dialog's listeners and the request handlers; progressView and
 * backupSelectAdapter are reassigned on each open, so one instance backs one open dialog at a
 * time.
 */
public class RestoreModal {
    Context mContext;
    /**
     * True while a typing- or scroll-triggered list request is in flight; the text watcher, the
     * scroll listener and searchAgain set it before sending, and every list response handler
     * clears it on success or failure.
     */
    boolean onSearch = false;
    /** Set when the text changes while such a request is in flight; searchAgain then sends it. */
    boolean searchPending = false;
    /**
     * Trimmed text of the search box, rewritten on every edit; when it is empty, the list and
     * paging requests use the unfiltered backup list endpoint instead of the search endpoint.
     */
    String searchText = "";
    /**
     * Search text of the rows currently listed, empty when the full list is shown.
     */
    String listedText = "";
    BackupSelectAdapter backupSelectAdapter;
    /**
     * The backup from the last tapped row; both dialog actions send its id as backup_id and refuse
     * to run while that id is empty or null, which TextUtils.isEmpty treats the same way.
     */
    Backup mBackup = new Backup();
    /**
     * Shown in onStart of every list request and hidden in both outcomes, so several overlapping
     * requests can hide it before the last one finishes.
     */
    ProgressView progressView;
    AppPreferences appPreferences;

    /**
     * Only stores the context and preferences; nothing is built or fetched until open is called.
     */
    public RestoreModal(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Builds and shows the dialog; all view lookups, listeners and the first load happen in
     * onBuildDone, which uses the dialog's own views.
     */
    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Restore Database");

                // Kept in a field because the list request handlers, which sit outside this
                // builder, toggle its visibility.
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                // The keyboard's search key sends the current query at once, choosing search or
                // the full list by searchText; it sends even when onSearch is set. It returns true
                // only for the search action, and any other action falls through with false.
                edtSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if (!TextUtils.isEmpty(searchText)) {
                                dataSearch();
                            }
                            else {
                                dataLoad();
                            }
                            return true;
                        }
                        return false;
                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Trimming means text made only of spaces counts as empty, so typing "  "
                        // reloads the full list rather than searching.
                        searchText = s.toString().trim();

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // While a request is in flight, edits are held, and searchAgain sends the
                        // latest text once that request has answered.
                        if (!onSearch) {
                            onSearch = true;
                            if (!TextUtils.isEmpty(searchText)) {
                                dataSearch();
                            }
                            else {
                                dataLoad();
                            }
                        } else {
                            searchPending = true;
                        }
                    }
                });

                final ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // Scrolling down asks for the next page only when no list request is in flight;
                // scrolls made during a request are dropped, not queued the way typed text is.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        if (!onSearch) {
                            onSearch = true;
                            if (!TextUtils.isEmpty(searchText)) {
                                dataSearchOlder();
                            }
                            else {
                                dataLoadOlder();
                            }

                        }
                    }
                });

                // Starts empty and is filled only by the request handlers; it is a field so those
                // handlers can clear, merge into and delete from it.
                backupSelectAdapter = new BackupSelectAdapter(mContext, R.layout.sika_a_backup_select_adapter, new LinkedList<Backup>());
                listView.setAdapter(backupSelectAdapter);
                // Tapping only records the selection and sends nothing; the choice is acted on by
                // the RESTORE or HAPUS button.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mBackup = backupSelectAdapter.getItem(position);
                    }
                });

                // RESTORE needs a selected backup, then asks for confirmation, then posts its id
                // to the restore endpoint; without a selection it shows a short toast asking the
                // user to pick a backup first.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(mBackup.getId())) {
                            new Confirm(mContext).open("YA", "TIDAK", "Yakin ingin restore database dari file backup " + mBackup.getName() + " ? Ketika melakukan restore maka database outlet akan ditimpa dengan database dari file backup.", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    // A new loader is created for each confirmed request; onStart
                                    // shows it and both outcomes hide it.
                                    final LoadingView loadingView = new LoadingView(mContext);
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    client.setCookieStore(new PersistentCookieStore(mContext));

                                    RequestParams requestParams = new RequestParams();
                                    requestParams.put("backup_id", mBackup.getId());
                                    client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/otl/otl_restore/", requestParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            loadingView.show();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            loadingView.hide();
                                            // Decodes the body with the platform default charset
                                            // before parsing it as JSON.
                                            String jsonString = new String(responseBody);
                                            try {
                                                final JSONObject jsonObject = new JSONObject(jsonString);
                                                final String status;
                                                // A missing status is caught here, so the server
                                                // message below is still shown; an OK status changes
                                                // nothing locally and leaves the list as it is.
                                                try {
                                                    status = jsonObject.getString("status");
                                                    if (status.equals("OK")) {

                                                    }
                                                }
                                                catch (JSONException exception) {

                                                }
                                                // If message is missing or the body is not JSON, the
                                                // outer catch swallows it and no toast appears.
                                                final String message = jsonObject.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            }
                                            catch (JSONException exception) {

                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            // A network or HTTP failure hides the loader and tells
                                            // the user the connection failed.
                                            loadingView.hide();
                                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }
                        else {
                            Toast.makeText(mContext, "Silahkan pilih file backup terlebih dahulu", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // HAPUS follows the same selection check and confirmation as RESTORE, but posts
                // the id to the backup delete endpoint.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!TextUtils.isEmpty(mBackup.getId())) {
                            new Confirm(mContext).open("YA", "TIDAK", "Yakin ingin hapus backup " + mBackup.getName() + " ?", new Confirm.OnConfirm() {
                                @Override
                                public void onYes() {
                                    final LoadingView loadingView = new LoadingView(mContext);
                                    AsyncHttpClient client = new AsyncHttpClient();
                                    client.setCookieStore(new PersistentCookieStore(mContext));

                                    RequestParams requestParams = new RequestParams();
                                    requestParams.put("backup_id", mBackup.getId());
                                    client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/otl/otl_backup_delete/", requestParams, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            loadingView.show();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            loadingView.hide();
                                            String jsonString = new String(responseBody);
                                            try {
                                                final JSONObject jsonObject = new JSONObject(jsonString);
                                                final String status;
                                                try {
                                                    status = jsonObject.getString("status");
                                                    if (status.equals("OK")) {
                                                        // Removes the row by id and resets the selection, so
                                                        // pressing either button again shows the pick-first
                                                        // toast until another row is tapped.
                                                        backupSelectAdapter.delete(mBackup.getId());
                                                        mBackup = new Backup();
                                                    }
                                                }
                                                catch (JSONException exception) {

                                                }
                                                final String message = jsonObject.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            }
                                            catch (JSONException exception) {

                                            }
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            // Only hides the loader; unlike restore, a failed
                                            // delete shows no toast and leaves the row and
                                            // selection in place.
                                            loadingView.hide();
                                        }
                                    });
                                }

                                @Override
                                public void onNo() {

                                }
                            });
                        }
                        else {
                            Toast.makeText(mContext, "Silahkan pilih file backup terlebih dahulu", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Runs last because its handlers use progressView and backupSelectAdapter, which
                // are assigned above; this first load does not set onSearch.
                dataLoad();
            }
        };

        // RESTORE is the positive action and HAPUS the neutral one; the content layout must
        // provide txtTitle, progressView, edtSearch and listView for the lookups in onBuildDone.
        builder.positiveAction("RESTORE").neutralAction("HAPUS").contentView(R.layout.sika_mdl_restore_modal);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Fetches the first page of the unfiltered list and replaces the adapter's rows with it.
     */
    private void dataLoad() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();
        // A last_count of 0 asks for the list from its start, unlike the paging calls, which send
        // the current row count.
        requestParams.put("last_count", 0);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/otl/otl_backup_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The flag is cleared and any pending text is sent before this response is
                // applied; the follow-up is asynchronous, so its answer arrives after this list is
                // filled and replaces it.
                onSearch = false;
                searchAgain();
                // Marks the listed rows as unfiltered so the paging methods know which request
                // they continue.
                listedText = "";
                // Cleared before parsing, so a malformed or empty backup_list leaves an empty list
                // rather than stale rows.
                backupSelectAdapter.clear();
                progressView.setVisibility(View.GONE);
                String jsonString = new String(responseBody);
                try {
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    final String backupList = jsonObject.getString("backup_list");
                    // backup_list is read as text and parsed again as an array; each element is
                    // itself passed to Backup as a string.
                    JSONArray backupArray = new JSONArray(backupList);
                    if (backupArray.length() > 0) {
                        for (int i = 0; i < backupArray.length(); i++) {
                            String backupString = backupArray.getString(i);
                            Backup backup = new Backup(backupString);
                            // Rows are merged by id, so an id that appears twice in one response
                            // yields a single, updated row.
                            if (backupSelectAdapter.exists(backup.getId())) {
                                backupSelectAdapter.update(backup);
                            }
                            else {
                                backupSelectAdapter.add(backup);
                            }
                        }
                    }
                }
                catch (JSONException exception) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the existing rows and listedText stay as they were; only the flag and
                // the spinner are reset.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the text typed while a typing or scroll request was in flight, once it has answered.
     */
    private void searchAgain() {
        // Sets onSearch again itself, since the calling handler has just cleared it, so edits made
        // during this follow-up are held in turn.
        if (searchPending) {
            searchPending = false;
            onSearch = true;
            if (!TextUtils.isEmpty(searchText)) {
                dataSearch();
            }
            else {
                dataLoad();
            }
        }
    }

    /**
     * Appends the next page of the unfiltered list. If the rows on screen are search results but
     * the box is now empty, appending unfiltered rows would mix two lists, so it reloads the first
     * page instead.
     */
    private void dataLoadOlder() {
        if (!listedText.isEmpty()) {
            dataLoad();
            return;
        }
        // The row count serves as the offset: with 15 rows listed, last_count 15 is sent, and
        // returned rows are merged by id, so a repeated row is updated rather than added twice.
        final int count = backupSelectAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count", count);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/otl/otl_backup_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // No clear here: the page is merged into the existing rows, and listedText stays
                // empty because the list is still unfiltered.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
                String jsonString = new String(responseBody);
                try {
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    final String backupList = jsonObject.getString("backup_list");
                    JSONArray backupArray = new JSONArray(backupList);
                    if (backupArray.length() > 0) {
                        for (int i = 0; i < backupArray.length(); i++) {
                            String backupString = backupArray.getString(i);
                            Backup backup = new Backup(backupString);
                            if (backupSelectAdapter.exists(backup.getId())) {
                                backupSelectAdapter.update(backup);
                            }
                            else {
                                backupSelectAdapter.add(backup);
                            }
                        }
                    }
                }
                catch (JSONException exception) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches the first page of results for searchText and replaces the adapter's rows with them.
     */
    private void dataSearch() {
        // Captured at send time because searchText can change before the answer arrives, and
        // listedText must record the text these rows actually match.
        final String query = searchText;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();
        requestParams.put("search", searchText);
        requestParams.put("last_count", 0);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/otl/otl_backup_search/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                searchAgain();
                // Example: "jan" is sent, the user types "janu" meanwhile; listedText becomes
                // "jan" while searchText is "janu", so the next scroll runs a fresh dataSearch
                // instead of appending.
                listedText = query;
                backupSelectAdapter.clear();
                progressView.setVisibility(View.GONE);
                String jsonString = new String(responseBody);
                try {
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    final String backupList = jsonObject.getString("backup_list");
                    JSONArray backupArray = new JSONArray(backupList);
                    if (backupArray.length() > 0) {
                        for (int i = 0; i < backupArray.length(); i++) {
                            String backupString = backupArray.getString(i);
                            Backup backup = new Backup(backupString);
                            if (backupSelectAdapter.exists(backup.getId())) {
                                backupSelectAdapter.update(backup);
                            }
                            else {
                                backupSelectAdapter.add(backup);
                            }
                        }
                    }
                }
                catch (JSONException exception) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed search keeps the previous rows and listedText, so the next scroll
                // compares against whatever text those rows came from.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Appends the next page of search results for the current searchText. The count is taken from
     * the adapter; if the listed rows belong to other text, the first page is searched instead.
     */
    private void dataSearchOlder() {
        if (!searchText.equals(listedText)) {
            dataSearch();
            return;
        }
        // With 20 matching rows listed, last_count 20 is sent together with the same search text.
        final int count = backupSelectAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();
        requestParams.put("search", searchText);
        requestParams.put("last_count", count);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/otl/otl_backup_search/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Merges into the existing rows without clearing; listedText already equals
                // searchText, which the check above guaranteed when the request was sent.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
                String jsonString = new String(responseBody);
                try {
                    final JSONObject jsonObject = new JSONObject(jsonString);
                    final String backupList = jsonObject.getString("backup_list");
                    JSONArray backupArray = new JSONArray(backupList);
                    if (backupArray.length() > 0) {
                        for (int i = 0; i < backupArray.length(); i++) {
                            String backupString = backupArray.getString(i);
                            Backup backup = new Backup(backupString);
                            if (backupSelectAdapter.exists(backup.getId())) {
                                backupSelectAdapter.update(backup);
                            }
                            else {
                                backupSelectAdapter.add(backup);
                            }
                        }
                    }
                }
                catch (JSONException exception) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // As in the other handlers, a failure only resets the flag, sends any pending text
                // and hides the spinner, leaving the rows already listed.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
