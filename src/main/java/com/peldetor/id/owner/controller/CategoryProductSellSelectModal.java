/*
 * Shows a full-screen dialog listing categories fetched from the server, filters them by the typed
 * text, and reports a tapped category, a choice of all, or closing through OnSelect. open builds
 * the dialog and ends with dataLoad, which shows the cached list and then fetches the full one;
 * non-empty typed text goes to dataSearch. Each request records requestSerial and the text it was
 * made for. A response that is no longer the latest is dropped, and the latest one passes its text
 * to dataFollow, which fetches again if the field has changed since.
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
 * searchText, onSearch and requestSerial are never reset by open, so they carry over between
 * dialogs opened from the same instance.
 */
public class CategoryProductSellSelectModal {
    Context mContext;
    /**
     * Reads and writes the cached list under the key category_list.
     */
    AppPreferences appPreferences;

    public CategoryProductSellSelectModal(Context context){
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Both are set in onBuildDone before the first dataLoad. The fetch methods and their handlers
     * dereference them.
     */
    ProgressView progressView;
    CategorySelectAdapter categorySelectAdapter;

    /**
     * Set by the first edit after a request ends, and cleared by the latest response on success or
     * failure. While it is set, edits only update searchText, and dataFollow picks up the change.
     */
    boolean onSearch = false;
    /**
     * Holds the trimmed field text. An empty value selects dataLoad, and the value is compared
     * with a finished request's text in dataFollow.
     */
    String searchText = "";

    /**
     * Increased by every request. Only the response of the latest request fills the adapter.
     */
    int requestSerial = 0;

    /**
     * Every call replaces progressView and categorySelectAdapter, so only the latest request,
     * which is the newest dialog's, updates them.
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
                        // Unlike typing, the search key ignores onSearch and can overlap a pending
                        // request. Only the latest response fills the adapter.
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
                        // Android calls this before afterTextChanged, so the branch there sees the
                        // new text. Because of the trim, spaces alone count as empty and reload
                        // the full list.
                        searchText = charSequence.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Fetches only on the first edit after a request ends. Later keystrokes
                        // are fetched when that request ends.
                        if (!onSearch){
                            onSearch = true;
                            if (!TextUtils.isEmpty(searchText)) {
                                dataSearch();
                            }else{
                                dataLoad();
                            }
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

                // Starts empty. Rows are merged by uxid, so a category that arrives twice shows as
                // one row.
                categorySelectAdapter = new CategorySelectAdapter(mContext, R.layout.sika_a_category_select_adapter, new LinkedList<Category>());
                listView.setAdapter(categorySelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The tapped row is looked up in the adapter by its position and passed on
                        // before the dialog closes.
                        Category _category = categorySelectAdapter.getItem(i);
                        onSelect.onClick(_category);
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports onClose rather than onClick, so the caller can tell that nothing
                        // was chosen.
                        onSelect.onClose();
                        dialog.dismiss();
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reports onAll, which carries no category, and then closes the dialog.
                        onSelect.onAll();
                        dialog.dismiss();
                    }
                });

                // This first load does not set onSearch, so typing during it starts a search that
                // raises requestSerial and makes this load's response stale.
                dataLoad();
            }
        };

        builder.neutralAction("SEMUA");
        builder.positiveAction("TUTUP");

        // The layout must provide txtTitle, progressView, edtSearch and listView.
        builder.contentView(R.layout.sika_mdl_category_select_modal);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Shows the cached list at once, then fetches the full list. A response that parses replaces
     * both the rows and the cache.
     */
    private void dataLoad()
    {
        // The serial and the text are taken before the cache fill and the request, so dataFollow
        // later compares against the text this load was made for.
        final int serial = ++requestSerial;
        final String query = searchText;
        String cacheResultString = appPreferences.getString("category_list", "");
        // Cached rows are merged into whatever the adapter holds, so after a search they join its
        // results until the response clears the adapter. A cache that fails to parse is skipped,
        // and the request still goes out.
        if (!TextUtils.isEmpty(cacheResultString)){
            try {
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
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/product/category_product_sell_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Example: the load takes serial 1, and a search started meanwhile takes 2. This
                // response sees 1 != 2 and returns, leaving onSearch and the spinner to the
                // search's handler.
                if (serial != requestSerial) return;
                onSearch = false;
                progressView.setVisibility(View.GONE);
                // Decodes the body with the platform's default charset.
                String strResult = new String(responseBody);
                try {
                    JSONObject _result = new JSONObject(strResult);
                    String categoryListString = _result.getString("category_list");
                    JSONArray categoryListArray = new JSONArray(categoryListString);
                    // Cleared only once the response parses, so cached rows stay on failure.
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

                    // Stored only after every row has parsed; a body that throws partway keeps the
                    // older cache.
                    appPreferences.saveString("category_list", strResult);
                } catch (JSONException ignored) {
                }
                // Called even when the body fails to parse, so a text change made during the load
                // is still fetched.
                dataFollow(query);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (serial != requestSerial) return;
                onSearch = false;
                progressView.setVisibility(View.GONE);
                dataFollow(query);
            }
        });
    }

    /**
     * Empties the list before the request, so old rows never sit under a new query. Search results
     * are neither cached nor merged with the full list.
     */
    private void dataSearch()
    {
        // A fresh serial makes any response of an earlier request stale. query records the text
        // this search posts, for the later check in dataFollow.
        final int serial = ++requestSerial;
        final String query = searchText;
        categorySelectAdapter.clear();

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("search", searchText);
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/product/category_product_sell_search/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (serial != requestSerial) return;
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
                // Called whether or not the body parsed, so a change typed during the search is
                // still fetched.
                dataFollow(query);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (serial != requestSerial) return;
                onSearch = false;
                progressView.setVisibility(View.GONE);
                dataFollow(query);
            }
        });
    }

    /**
     * Fetches again when the field no longer holds the text the finished request was made for.
     * Example: a search sent for ab ends while the field reads abc, so ab differs from abc and
     * dataSearch runs for abc. Had the user typed back to ab, nothing more would be sent.
     * requested comes from searchText, which starts as an empty string and is only set from a
     * trim, so it is not null.
     */
    private void dataFollow(String requested)
    {
        if (!requested.equals(searchText)) {
            // Marked busy so that edits made during the follow-up wait for its response instead of
            // starting their own request.
            onSearch = true;
            if (!TextUtils.isEmpty(searchText)) {
                dataSearch();
            } else {
                dataLoad();
            }
        }
    }

    /**
     * onClick gets a tapped row, onAll carries no category, and onClose reports the close button.
     */
    public interface OnSelect {
        void onClick(Category category);
        void onAll();
        void onClose();
    }
}
