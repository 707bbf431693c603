/*
 * Shows a full-screen dialog that lists Otl records from the server, filters them by the typed
 * search text, loads further pages on down-scroll, and passes the tapped record to an OnSelect
 * callback. Four request methods share the adapter and progressView: otlLoad and otlSearch fetch a
 * first page and replace the list, while otlOlder and otlSearchOlder send the current row count as
 * offset and merge rows in. Text changes are throttled through onSearch and searchPending, and
 * searchAgain sends the latest text once a first-page request answers. open must run first,
 * because the adapter and progressView are only assigned while its dialog is built.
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
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.OtlSelectAdapter;
import com.peldetor.id.owner.model.Otl;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtlSelectModal {
    /**
     * Receives the Otl at the tapped row; it is called before the dialog is dismissed.
     */
    public interface OnSelect {
        void onClick(Otl otl);
    }

    /**
     * Stays null until open has built the dialog, so no request method may run before that; every
     * response handler clears or fills it.
     */
    OtlSelectAdapter otlSelectAdapter;
    ProgressView progressView;
    /**
     * True while a first-page request started by typing or by searchAgain is in flight; the
     * success and failure handlers of otlLoad and otlSearch clear it.
     */
    boolean onSearch = false;
    /** Set when the text changes while such a request is in flight; searchAgain then sends it. */
    boolean searchPending = false;
    /**
     * Trimmed field text, rewritten on every keystroke; empty selects the full-list requests,
     * non-empty the search requests, and some response handlers read it again to decide whether to
     * drop their rows.
     */
    String mSearchText = "";

    Context mContext;
    AppPreferences appPreferences;

    public OtlSelectModal(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }


    /**
     * All wiring happens in onBuildDone, so views are looked up only once the dialog content
     * exists.
     */
    public void open(final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Shared by all four request methods, which show it in onStart and hide it when
                // they answer.
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // The keyboard search key does not check onSearch, so it sends a request
                        // even while another is running.
                        if (i == EditorInfo.IME_ACTION_SEARCH) {
                            if (TextUtils.isEmpty(mSearchText)) {
                                otlLoad();
                            } else {
                                otlSearch(mSearchText);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Trimming makes a field of only spaces count as empty, which loads the
                        // full list.
                        mSearchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Only start a new request when none is running
                        if (!onSearch) {
                            // Set before the request is sent, so keystrokes during that request
                            // only set searchPending.
                            onSearch = true;
                            // Text typed while a request runs is held, and searchAgain sends
                            // the latest text once that request has answered.
                            if (!TextUtils.isEmpty(mSearchText)) {
                                otlSearch(mSearchText);
                            } else {
                                otlLoad();
                            }
                        } else {
                            searchPending = true;
                        }
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // Each down-scroll event sends a next-page request without any in-flight guard;
                // the current text picks the full list or the search.
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        if (TextUtils.isEmpty(mSearchText)) {
                            otlOlder();
                        } else {
                            otlSearchOlder(mSearchText);
                        }
                    }
                });

                // Starts with an empty list; the otlLoad call at the end of this method fills it.
                otlSelectAdapter = new OtlSelectAdapter(mContext, R.layout.sika_a_otl_select_adapter, new LinkedList<Otl>());
                listView.setAdapter(otlSelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Position i indexes the adapter's current rows, which the response
                        // handlers may have replaced since they were drawn.
                        Otl otl = otlSelectAdapter.getItem(i);
                        onSelect.onClick(otl);
                        dialog.dismiss();
                    }
                });

                // The positive button only closes the dialog; OnSelect is not called.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // This first load does not set onSearch, so a keystroke before it answers starts a
                // second request.
                otlLoad();
            }
        };
        builder.contentView(R.layout.sika_mdl_otl_select_modal);
        builder.build(mContext).show();
    }

    /**
     * Posts offset 0 to the list endpoint and, unless a search term is present when the answer
     * comes, replaces the rows with the result.
     */
    private void otlLoad() {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        // Each call makes its own client but a PersistentCookieStore on the same context, so
        // stored cookies are sent with every request.
        httpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", StringFunc.toStr(0));

        httpClient.post(appPreferences.getString("protocolHost", "https://") + "appserver.example/owner_api_v2/otl/otl_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // onSearch is cleared first so that searchAgain can mark a resend as in flight;
                // that resend is sent before this response is drawn.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
                // The full list is not shown once a search term is in the field.
                if (!TextUtils.isEmpty(mSearchText)) {
                    return;
                }
                // Clearing before the loop makes this the first page rather than an addition to
                // the shown rows.
                otlSelectAdapter.clear();
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String otlList = jsonObject.getString("otl_list");
                    JSONArray jsonArray = new JSONArray(otlList);
                    if (jsonArray.length() > 0) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            String ninervaCashJSON = jsonArray.getString(index);
                            Otl otl = new Otl(ninervaCashJSON);

                            // Rows are keyed by uxid, so a record already shown, or repeated in
                            // the response, is updated in place instead of added twice.
                            if (otlSelectAdapter.exists(otl.getUxid())) {
                                otlSelectAdapter.update(otl);
                            } else {
                                otlSelectAdapter.add(otl);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
                // Only this failure handler shows a toast; the other three hide the progress view
                // silently.
                Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the text typed while a first-page load or search was in flight, once it has answered.
     */
    private void searchAgain() {
        // Example: typing "ab" while the search for "a" runs sets searchPending on "b"; when "a"
        // answers, this sends "ab".
        if (searchPending) {
            searchPending = false;
            // Marking a request in flight again means keystrokes during the resend are held in
            // turn.
            onSearch = true;
            if (!TextUtils.isEmpty(mSearchText)) {
                otlSearch(mSearchText);
            } else {
                otlLoad();
            }
        }
    }

    /**
     * Appends the next page of the full list, using the number of rows shown as offset; it neither
     * reads nor sets onSearch.
     */
    private void otlOlder() {
        int mCount = otlSelectAdapter.getCount();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // With 20 rows shown, last_count is sent as "20".
        params.put("last_count", StringFunc.toStr(mCount));

        httpClient.post(appPreferences.getString("protocolHost", "https://") + "appserver.example/owner_api_v2/otl/otl_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressView.setVisibility(View.GONE);
                // Rows of the full list are dropped once a search term is in the field.
                if (!TextUtils.isEmpty(mSearchText)) {
                    return;
                }
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String otlList = jsonObject.getString("otl_list");
                    JSONArray jsonArray = new JSONArray(otlList);
                    if (jsonArray.length() > 0) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            String ninervaCashJSON = jsonArray.getString(index);
                            Otl otl = new Otl(ninervaCashJSON);

                            if (otlSelectAdapter.exists(otl.getUxid())) {
                                otlSelectAdapter.update(otl);
                            } else {
                                otlSelectAdapter.add(otl);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed page leaves the rows and onSearch unchanged.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts the term with offset 0 to the search endpoint and replaces the rows with the result.
     */
    private void otlSearch(String search) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", StringFunc.toStr(0));
        params.put("search", search);

        httpClient.post(appPreferences.getString("protocolHost", "https://") + "appserver.example/owner_api_v2/otl/otl_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                searchAgain();
                // The rows are replaced with results for the term this request sent, which may be
                // older than the field text; a resend from searchAgain then replaces them again.
                otlSelectAdapter.clear();
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String otlList = jsonObject.getString("otl_list");
                    JSONArray jsonArray = new JSONArray(otlList);
                    if (jsonArray.length() > 0) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            String ninervaCashJSON = jsonArray.getString(index);
                            Otl otl = new Otl(ninervaCashJSON);

                            if (otlSelectAdapter.exists(otl.getUxid())) {
                                otlSelectAdapter.update(otl);
                            } else {
                                otlSelectAdapter.add(otl);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The rows stay as they were; only the in-flight state is released and any held
                // text is sent.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Appends the next page of results for the given term, using the row count as offset; unlike
     * otlOlder it keeps the rows whatever the field holds when the answer comes.
     */
    private void otlSearchOlder(String search) {
        int mCount = otlSelectAdapter.getCount();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", StringFunc.toStr(mCount));
        params.put("search", search);

        httpClient.post(appPreferences.getString("protocolHost", "https://") + "appserver.example/owner_api_v2/otl/otl_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String otlList = jsonObject.getString("otl_list");
                    JSONArray jsonArray = new JSONArray(otlList);
                    if (jsonArray.length() > 0) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            String ninervaCashJSON = jsonArray.getString(index);
                            Otl otl = new Otl(ninervaCashJSON);

                            if (otlSelectAdapter.exists(otl.getUxid())) {
                                otlSelectAdapter.update(otl);
                            } else {
                                otlSelectAdapter.add(otl);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
