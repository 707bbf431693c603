/*
 * Shows a searchable category list in a full-screen dialog and reports the choice through one of
 * three outcomes: a tapped category, the neutral button, or TUTUP. open() and select() build the
 * same dialog through show(), each wrapping its public callback in the private Pick and supplying
 * the neutral button's label. Without search text the list is first filled from the category_list
 * preference and then refreshed from the server, and that reply is saved back as the new cache;
 * with search text only the server's matches are used. loadSeq numbers each load, so only the
 * newest reply changes the list and the spinner.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CategorySelectAdapter;
import com.peldetor.id.owner.model.Category;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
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
 * Category picker used as a product filter. open() offers a new category through onNew, select()
 * offers every category through onAll; TUTUP calls onClose in both.
 */
public class CategoryProductPickModal {

    public interface OnOpen {
        void onClick(Category category);
        void onNew();
        void onClose();
    }

    public interface OnSelect {
        void onClick(Category category);
        void onAll();
        void onClose();
    }

    Context mContext;
    AppPreferences appPreferences;
    /**
     * Assigned on each show(), so they point at the widgets of the most recently built dialog.
     */
    ProgressView progressView;
    CategorySelectAdapter categorySelectAdapter;
    /**
     * Written by the search box's onTextChanged and read by categoryLoad().
     */
    String searchText = "";
    /**
     * Incremented by every load; a reply whose captured number no longer matches it is ignored.
     */
    int loadSeq = 0;

    public CategoryProductPickModal(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void open(final OnOpen onOpen) {
        show("TAMBAH KATEGORI", new Pick() {
            public void onClick(Category category) { onOpen.onClick(category); }
            public void onNeutral() { onOpen.onNew(); }
            public void onClose() { onOpen.onClose(); }
        });
    }

    public void select(final OnSelect onSelect) {
        show("SEMUA", new Pick() {
            public void onClick(Category category) { onSelect.onClick(category); }
            public void onNeutral() { onSelect.onAll(); }
            public void onClose() { onSelect.onClose(); }
        });
    }

    /**
     * Common shape behind OnOpen and OnSelect, so show() serves both; onNeutral maps to onNew or
     * onAll.
     */
    private interface Pick {
        void onClick(Category category);
        void onNeutral();
        void onClose();
    }

    private void show(String neutral, final Pick pick) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Pilih Kategori");
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only stores the text; the load starts from afterTextChanged, once the
                        // edit has been applied.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit starts a new request, so typing "ab" sends two; the loadSeq
                        // check keeps a late reply for "a" from replacing the matches for "ab".
                        categoryLoad();
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                categorySelectAdapter = new CategorySelectAdapter(mContext, R.layout.sika_a_category_select_adapter, new LinkedList<Category>());
                listView.setAdapter(categorySelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The category is handed over before the dialog closes.
                        pick.onClick(categorySelectAdapter.getItem(position));
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pick.onClose();
                        dialog.dismiss();
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pick.onNeutral();
                        dialog.dismiss();
                    }
                });

                // First load, made with the current search text.
                categoryLoad();
            }
        };
        builder.neutralAction(neutral).positiveAction("TUTUP").contentView(R.layout.sika_mdl_category_select_modal);
        builder.build(mContext).show();
    }

    /**
     * The full list (first from the cache saved by the category screens) or, with search text, the
     * server's matches.
     */
    private void categoryLoad() {
        // Since searchText is trimmed, text made only of spaces counts as no search.
        final boolean search = !TextUtils.isEmpty(searchText);
        final int seq = ++loadSeq;
        // The cached list is shown at once, before the request, so the picker is filled while the
        // server answers; with no cache, fill() returns false without touching the list.
        if (!search) fill(appPreferences.getString("category_list", ""));

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        if (search) params.put("search", searchText);
        client.post(appPreferences.getString("protocolHost", "https://") + "shop.example/owner_api_v2/product/"
                + (search ? "category_search/" : "category_list/"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Not guarded by seq: each request shows the spinner, and only the newest reply
                // hides it.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (seq != loadSeq) return;
                progressView.setVisibility(View.GONE);
                // Clearing first drops rows the server no longer lists, including cached rows
                // shown earlier; a reply that does not parse leaves the list empty.
                categorySelectAdapter.clear();
                String response = new String(responseBody);
                // Only a full list that parsed is cached; search results never overwrite the
                // cache.
                if (fill(response) && !search) appPreferences.saveString("category_list", response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (seq != loadSeq) return;
                // The list keeps what it had: the cache for a full load, or the previous rows for
                // a search.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Adds or updates each entry by uxid, so a category already in the adapter is updated in place
     * and not listed twice; returns false on empty text or on any JSON error, possibly after some
     * rows were already added.
     */
    private boolean fill(String response) {
        if (TextUtils.isEmpty(response)) return false;
        try {
            // getString turns the value into text, which is then parsed as an array, so both an
            // embedded array and an array sent as a string are read.
            JSONArray list = new JSONArray(new JSONObject(response).getString("category_list"));
            for (int i = 0; i < list.length(); i++) {
                Category category = new Category(list.getString(i));
                if (categorySelectAdapter.exists(category.getUxid())) categorySelectAdapter.update(category);
                else categorySelectAdapter.add(category);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
