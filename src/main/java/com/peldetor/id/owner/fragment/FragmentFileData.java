/*
 * Shows a paged list of file records and a space total, filled first from a JSON response cached
 * in preferences and then from the server. Typing in the search box asks for the first page of
 * either a search or the full list; while such a request runs, onSearch holds further requests
 * back and searchPending marks that searchAgain should send the latest text when it answers.
 * Scrolling near the end asks for the next page of whichever mode searchText selects, using the
 * adapter's item count as the offset. Each "file_list" entry becomes an Fdata merged into the
 * adapter by id, so a first-page answer clears the list first while older pages only append or
 * update.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.FdataRecyclerAdapter;
import com.peldetor.id.owner.model.Fdata;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFileData extends Fragment{
    /**
     * Holds the cached list response under "file_list_str"; created in onCreateView, so fileList
     * must not run before that.
     */
    AppPreferences appPreferences;
    /**
     * Shows the "file_space" value from list responses; search responses never change it.
     */
    TextView txtTotal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set again in onCreateView, which is the value every request and adapter uses.
        mContext = getActivity();
    }

    public FragmentFileData(){
    }

    Context mContext;

    /**
     * True while a first-page request started from typing or from searchAgain is in flight; only
     * the success and failure callbacks of fileList and fileSearch clear it, while paging requests
     * leave it alone.
     */
    boolean onSearch = false;
    /** Set when the text changes while such a request is in flight; searchAgain then sends it. */
    boolean searchPending = false;
    /**
     * Trimmed text of the search box; empty means list mode and non-empty means search mode, for
     * first pages and for paging alike.
     */
    String searchText = "";
    ProgressView progressView;

    /**
     * Holds every shown item; its count is the offset sent for older pages, and exists/update/add
     * keep one entry per id.
     */
    FdataRecyclerAdapter fdataRecyclerAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every menu item as handled without acting on it.
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.setActionBarTitle("File Data");
        View rootView = inflater.inflate(R.layout.sika_f_fragment_file_data, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //Init Progressbar View
        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);

        EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        // The keyboard search key sends a request right away without checking or setting onSearch,
        // so its answer still clears onSearch and runs searchAgain like any first-page load.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchText)) {
                        //do file data search
                        fileSearch();
                    }else{
                        fileList();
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
                // Trimming makes whitespace-only input count as empty, so typing "   " selects the
                // full list rather than a search.
                searchText = s.toString().trim();
            }

            // While onSearch is true, keystrokes only update searchText and are held; searchAgain
            // sends the latest text once the running request has answered.
            @Override
            public void afterTextChanged(Editable s) {
                //search file data, or list all when the search textbox is empty
                if (!onSearch) {
                    onSearch = true;
                    if (!TextUtils.isEmpty(searchText)) {
                        fileSearch();
                    }else{
                        fileList();
                    }
                } else {
                    // Only the flag is set; searchText already holds the newest text, so a burst
                    // of keystrokes yields a single follow-up request.
                    searchPending = true;
                }
            }
        });
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);

        recyclerView.setLayoutManager(linearLayoutManager);
        // The mode is read from searchText when paging fires, not from the text that produced the
        // current list.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                //Load older file data
                if (TextUtils.isEmpty(searchText))
                    fileListOlder();
                else
                    fileSearchOlder();
            }
        });

        // Starts empty; the first fill comes from the cache in fileList.
        fdataRecyclerAdapter = new FdataRecyclerAdapter(mContext, new ArrayList<Fdata>());
        recyclerView.setAdapter(fdataRecyclerAdapter);

        fdataRecyclerAdapter.setOnItemClickListener(new FdataRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Fdata fdata) {

            }
        });

        // Runs with onSearch still false, so typing before this answer starts a parallel
        // first-page request whose answer may arrive in either order.
        fileList();

        return rootView;
    }

    private void fileList(){
        // When nothing is cached the parse is skipped and only the network request fills the list.
        String fileListStr = appPreferences.getString("file_list_str","");
        if(!TextUtils.isEmpty(fileListStr)){
            String reponseString = new String(fileListStr);

            try {
                JSONObject responseJSONObject = new JSONObject(reponseString);
                // Inner try so a response missing "file_list" can still show "file_space"; the
                // outer try only catches a body that is not a JSON object.
                try {
                    String fileListJSONArrayStr = responseJSONObject.getString("file_list");

                    JSONArray fileListJSON = new JSONArray(fileListJSONArrayStr);
                    if (fileListJSON.length() > 0) {
                        for (int i = 0; i < fileListJSON.length(); i++) {
                            String fileListJSONStr = fileListJSON.getString(i);
                            Fdata fdata = new Fdata(fileListJSONStr);
                            // Merging by id lets the cached items be refreshed in place instead of
                            // duplicated if the adapter already holds them.
                            if (fdataRecyclerAdapter.exists(fdata.getId())) {
                                fdataRecyclerAdapter.update(fdata);
                            }else {
                                fdataRecyclerAdapter.add(fdata);
                            }
                        }
                    }
                } catch (JSONException ignored) {

                }

                try {
                    String fileSpace = responseJSONObject.getString("file_space");
                    txtTotal.setText(fileSpace);
                }catch (JSONException ignored){
                }
            } catch (JSONException ignored) {

            }
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        // An offset of zero asks for the first page.
        requestParams.put("last_count",0);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/file/file_list/", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Cleared before searchAgain so a queued request can set it again; the follow-up
                // request answers in a later callback, so this response is still rendered below.
                onSearch = false;
                searchAgain();
                // Dropping cached and earlier paged items means the list shows only this fresh
                // first page, and older pages restart from offset zero plus its size.
                fdataRecyclerAdapter.clear();
                progressView.setVisibility(View.GONE);
                String reponseString = new String(responseBody);

                try {
                    JSONObject responseJSONObject = new JSONObject(reponseString);
                    try {

                        String fileListJSONArrayStr = responseJSONObject.getString("file_list");

                        JSONArray fileListJSON = new JSONArray(fileListJSONArrayStr);
                        if (fileListJSON.length()>0) {
                            for (int i = 0; i < fileListJSON.length(); i++) {
                                String fileListJSONStr = fileListJSON.getString(i);
                                Fdata fdata = new Fdata(fileListJSONStr);
                                if (fdataRecyclerAdapter.exists(fdata.getId())) {
                                    fdataRecyclerAdapter.update(fdata);
                                } else {
                                    fdataRecyclerAdapter.add(fdata);
                                }
                            }
                        }
                    } catch (JSONException ignored) {

                    }

                    try {
                        String fileSpace = responseJSONObject.getString("file_space");
                        txtTotal.setText(fileSpace);
                    }catch (JSONException ignored){
                    }
                    // Saved only when the body parsed as a JSON object, even if "file_list" was
                    // missing; the next fileList shows this body at once.
                    appPreferences.saveString("file_list_str",reponseString);
                } catch (JSONException ignored) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed load leaves any cached items on screen and still releases the hold so
                // pending text is sent.
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Sends the text typed while a first-page load or search was in flight, once it has answered.
     */
    private void searchAgain() {
        // Acts only if text changed while the last first-page request ran. For example, typing "a"
        // then "b" quickly sends a search for "a" and marks "b" pending; when "a" answers, this
        // sends a search for "ab".
        if (searchPending) {
            searchPending = false;
            // Set again so keystrokes during this follow-up are held the same way.
            onSearch = true;
            if (!TextUtils.isEmpty(searchText)) {
                fileSearch();
            } else {
                fileList();
            }
        }
    }

    private void fileListOlder(){
        // The number of items already shown becomes last_count, so with 20 items listed the server
        // is asked for entries after the first 20.
        int offset = fdataRecyclerAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count",offset);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/file/file_list/", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Paging neither clears the adapter nor touches onSearch, so a first-page answer
                // that lands later will clear these items.
                progressView.setVisibility(View.GONE);
                String reponseString = new String(responseBody);

                try {
                    // A single try here, so a missing "file_list" drops the page silently and the
                    // space total is never read.
                    JSONObject responseJSONObject = new JSONObject(reponseString);
                    String fileListJSONArrayStr = responseJSONObject.getString("file_list");

                    JSONArray fileListJSON = new JSONArray(fileListJSONArrayStr);
                    if (fileListJSON.length()>0) {
                        for (int i = 0; i < fileListJSON.length(); i++) {
                            String fileListJSONStr = fileListJSON.getString(i);
                            Fdata fdata = new Fdata(fileListJSONStr);
                            if (fdataRecyclerAdapter.exists(fdata.getId())) {
                                fdataRecyclerAdapter.update(fdata);
                            }else {
                                fdataRecyclerAdapter.add(fdata);
                            }
                        }
                    }
                } catch (JSONException ignored) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the offset does not advance, so the next scroll trigger asks for the
                // same page again.
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    private void fileSearch(){
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count",0);
        // The text is captured when the request is built; later edits wait for searchAgain.
        requestParams.put("search",searchText);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/file/file_search/", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onSearch = false;
                searchAgain();
                // The adapter is cleared only on success, so a failed search leaves the previous
                // results visible.
                fdataRecyclerAdapter.clear();
                progressView.setVisibility(View.GONE);
                String reponseString = new String(responseBody);

                try {
                    JSONObject responseJSONObject = new JSONObject(reponseString);
                    String fileListJSONArrayStr = responseJSONObject.getString("file_list");

                    JSONArray fileListJSON = new JSONArray(fileListJSONArrayStr);
                    if (fileListJSON.length()>0) {
                        for (int i = 0; i < fileListJSON.length(); i++) {
                            String fileListJSONStr = fileListJSON.getString(i);
                            Fdata fdata = new Fdata(fileListJSONStr);
                            if (fdataRecyclerAdapter.exists(fdata.getId())) {
                                fdataRecyclerAdapter.update(fdata);
                            } else {
                                fdataRecyclerAdapter.add(fdata);
                            }
                        }
                    }
                } catch (JSONException ignored) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    private void fileSearchOlder(){
        // Counts search results already shown, which follow the last first-page search; if the
        // text changed since, this page belongs to the new text at a mismatched offset.
        int offset = fdataRecyclerAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count",offset);
        // Uses the current searchText, the same value that chose search mode in onLoadMore.
        requestParams.put("search",searchText);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/file/file_search/", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Results are merged by id and appended, with no effect on onSearch or
                // searchPending.
                progressView.setVisibility(View.GONE);
                String reponseString = new String(responseBody);

                try {
                    JSONObject responseJSONObject = new JSONObject(reponseString);
                    String fileListJSONArrayStr = responseJSONObject.getString("file_list");

                    JSONArray fileListJSON = new JSONArray(fileListJSONArrayStr);
                    if (fileListJSON.length()>0) {
                        for (int i = 0; i < fileListJSON.length(); i++) {
                            String fileListJSONStr = fileListJSON.getString(i);
                            Fdata fdata = new Fdata(fileListJSONStr);
                            if (fdataRecyclerAdapter.exists(fdata.getId())) {
                                fdataRecyclerAdapter.update(fdata);
                            }else {
                                fdataRecyclerAdapter.add(fdata);
                            }
                        }
                    }
                } catch (JSONException ignored) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Only hides the progress view; the list and offset stay as they were.
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }
}
