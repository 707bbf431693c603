/*
 * Shows a full-screen dialog listing categories fetched from the server, filters them by the typed
 * text, and reports a tapped or newly created category through OnSelect. open builds the dialog
 * and ends by calling dataLoad, which first fills the list from a server response cached in
 * preferences and then fetches the full list; non-empty typed text goes to dataSearch instead. The
 * two fetch methods share onSearch, searchPending and requestCount with the text listeners. A
 * response whose id is no longer the latest is dropped, and an edit queued while a request ran is
 * sent by sendPendingSearch once that request ends.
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

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CategorySelectAdapter;
import com.peldetor.id.owner.model.Category;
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
 * Each open call reassigns progressView and categorySelectAdapter to the new dialog's views, but
 * searchText, onSearch, searchPending and requestCount are never reset, so they carry over between
 * dialogs opened from the same instance.
 */
public class CategoryProductSelectModal {
    Context mContext;
    /**
     * Reads and writes the cached list under the key category_list.
     */
    AppPreferences appPreferences;

    public CategoryProductSelectModal(Context context){
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Both are set in onBuildDone before the first dataLoad. The fetch methods and their handlers
     * dereference them, so neither method may run before a dialog has been built.
     */
    ProgressView progressView;
    CategorySelectAdapter categorySelectAdapter;

    /**
     * True while a request started by a text edit is pending. Edits in that window still update
     * searchText and set searchPending, so the latest text is sent once it ends. Both success and
     * failure clear it.
     */
    boolean onSearch = false;
    /**
     * Holds the trimmed text of the search field, written by onTextChanged. An empty value selects
     * dataLoad, and any other value is posted as the search parameter.
     */
    String searchText = "";
    // Set when the text changed while onSearch was true.
    boolean searchPending = false;
    // Counts started requests, so a response can tell whether a newer request followed.
    int requestCount = 0;

    /**
     * The callback is held by the dialog's listeners, and each path that calls it dismisses the
     * dialog right after.
     */
    public void open(final OnSelect onSelect){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(final Dialog dialog) {

                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Pilih Kategori");
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView textView, int actionId, KeyEvent event) {
                        // The search key ignores onSearch, so it can start a request while another
                        // is pending. Only the latest response fills the adapter.
                        if(actionId == EditorInfo.IME_ACTION_SEARCH){
                            if (!TextUtils.isEmpty(searchText)){
                                dataSearch();
                            }else{
                                dataLoad();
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
                        // Android calls onTextChanged before afterTextChanged, so the branch below
                        // sees the text just typed. Because of the trim, a field holding only
                        // spaces counts as empty and reloads the full list.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Only the first edit after a finished request fetches. Text typed while a
                        // request runs is sent once that request ends.
                        if (!onSearch){
                            onSearch = true;
                            if (!TextUtils.isEmpty(searchText)) {
                                dataSearch();
                            }else{
                                dataLoad();
                            }
                        }else{
                            searchPending = true;
                        }
                    }
                });
                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {

                    }
                });

                // Starts empty. Rows are merged by uxid through exists, update and add, so a
                // category that arrives twice shows as one row.
                categorySelectAdapter = new CategorySelectAdapter(mContext, R.layout.sika_a_category_select_adapter, new LinkedList<Category>());
                listView.setAdapter(categorySelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The tapped row is looked up in the adapter by its position and handed to
                        // the caller before the dialog closes.
                        Category _category = categorySelectAdapter.getItem(i);
                        onSelect.onClick(_category);
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The close button reports onClose rather than onClick, so the caller can
                        // tell that no category was picked.
                        onSelect.onClose();
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the add form over this dialog. When the form finishes, the new
                        // category is returned as if it had been tapped, and this dialog closes.
                        CategoryProductForm categoryProductForm = new CategoryProductForm(mContext);
                        categoryProductForm.add(new CategoryProductForm.OnCategory() {
                            @Override
                            public void onFinish(Category category) {
                                onSelect.onClick(category);
                                dialog.dismiss();
                            }
                        });
                    }
                });

                // This first load does not set onSearch. An edit made while it runs therefore
                // starts its own request and raises requestCount, which makes this load's response
                // stale.
                dataLoad();
            }
        };

        builder.neutralAction("TAMBAH KATEGORI");
        builder.positiveAction("TUTUP");

        // The layout must provide txtTitle, progressView, edtSearch and listView, which
        // onBuildDone looks up.
        builder.contentView(R.layout.sika_mdl_category_select_modal);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Shows the cached list at once, then fetches the full list. If the response parses, it
     * replaces both the rows and the cache.
     */
    private void dataLoad()
    {
        String cacheResultString = appPreferences.getString("category_list", "");
        // Cached rows are merged into whatever the adapter already holds, so after a search they
        // are added to the search results until the response clears the adapter.
        if (!TextUtils.isEmpty(cacheResultString)){
            try {
                // A cache that fails to parse is skipped silently, and the request still goes out.
                JSONObject _result = new JSONObject(cacheResultString);
                String categoryListString = _result.getString("category_list");
                JSONArray categoryListArray = new JSONArray(categoryListString);
                if (categoryListArray.length() > 0) {
                    for (int a = 0; a<categoryListArray.length(); a++){
                        String categoryString = categoryListArray.getString(a);
                        Category category = new Category(categoryString);
                        if (categorySelectAdapter.exists(category.getUxid())) {
                            categorySelectAdapter.update(category);
                        } else {
                            categorySelectAdapter.add(category);
                        }
                    }
                }
            }catch (JSONException ignored){}
        }

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        // Example: the first load takes id 1, and typing then starts dataSearch with id 2. The
        // load's response sees 1 != 2 and is dropped without touching onSearch, which the search's
        // own handler clears.
        final int loadId = ++requestCount;
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/product/category_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The spinner is shown for every request, including one whose response is later
                // dropped; only the latest response hides it.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A newer request has started since, so this list no longer applies.
                if (loadId != requestCount) {
                    return;
                }
                onSearch = false;
                progressView.setVisibility(View.GONE);
                // Decodes the body with the platform's default charset.
                String strResult = new String(responseBody);
                try {
                    JSONObject _result = new JSONObject(strResult);
                    String categoryListString = _result.getString("category_list");
                    JSONArray categoryListArray = new JSONArray(categoryListString);
                    // The list is cleared only once the response parses, so a failed request or
                    // an unreadable body leaves the cached rows visible.
                    categorySelectAdapter.clear();
                    if (categoryListArray.length() > 0) {
                        for (int a = 0; a<categoryListArray.length(); a++){
                            String categoryString = categoryListArray.getString(a);
                            Category category = new Category(categoryString);
                            if (categorySelectAdapter.exists(category.getUxid())) {
                                categorySelectAdapter.update(category);
                            } else {
                                categorySelectAdapter.add(category);
                            }
                        }
                    }

                    // The raw body is stored only after every row has parsed. A body that throws
                    // partway leaves the older cache in place, though rows added before the error
                    // stay on screen.
                    appPreferences.saveString("category_list", strResult);
                } catch (JSONException ignored) {
                }
                // Runs on success whether or not the body parsed, so queued text is still sent.
                sendPendingSearch();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (loadId != requestCount) {
                    return;
                }
                onSearch = false;
                progressView.setVisibility(View.GONE);
                sendPendingSearch();
            }
        });
    }

    /**
     * Empties the list before the request, so old rows never sit under a new query. Search results
     * are neither cached nor merged with the full list.
     */
    private void dataSearch()
    {
        categorySelectAdapter.clear();
        // Each search takes a fresh id, so an earlier response that arrives late is dropped once a
        // newer request has started.
        final int searchId = ++requestCount;

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        // Sends the text as it is at this moment; edits made later are queued through
        // searchPending.
        requestParams.put("search", searchText);
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/product/category_search/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (searchId != requestCount) {
                    return;
                }
                onSearch = false;
                progressView.setVisibility(View.GONE);
                String strResult = new String(responseBody);
                try {
                    JSONObject _result = new JSONObject(strResult);
                    String categoryListString = _result.getString("category_list");
                    JSONArray categoryListArray = new JSONArray(categoryListString);
                    if (categoryListArray.length() > 0) {
                        for (int a = 0; a<categoryListArray.length(); a++){
                            String categoryString = categoryListArray.getString(a);
                            Category category = new Category(categoryString);
                            if (categorySelectAdapter.exists(category.getUxid())) {
                                categorySelectAdapter.update(category);
                            } else {
                                categorySelectAdapter.add(category);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
                sendPendingSearch();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (searchId != requestCount) {
                    return;
                }
                onSearch = false;
                progressView.setVisibility(View.GONE);
                sendPendingSearch();
            }
        });
    }

    /**
     * Sends the text typed while the last request ran. Example: typing a starts a search and sets
     * onSearch; typing ab meanwhile only sets searchPending; when the response for a arrives, this
     * method clears the flag and searches for ab.
     */
    private void sendPendingSearch()
    {
        if (searchPending){
            searchPending = false;
            // Set again so that edits made during the follow-up request are queued rather than
            // sent at once.
            onSearch = true;
            if (!TextUtils.isEmpty(searchText)) {
                dataSearch();
            }else{
                dataLoad();
            }
        }
    }

    /**
     * onClick receives either a tapped row or a category created in the add form.
     */
    public interface OnSelect {
        void onClick(Category category);
        void onClose();
    }
}
