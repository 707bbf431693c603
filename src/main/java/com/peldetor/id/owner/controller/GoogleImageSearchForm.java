/*
 * Opens a full-screen dialog with a search field and an image grid. It runs a search at once with
 * the given text and again after every edit, and it hands the tapped image's URL to onImage before
 * dismissing. Each search posts the trimmed text to the image search action and, on success,
 * replaces the grid's contents with the parsed list. searchSeq numbers the requests so that only
 * the answer to the newest one is shown. progressView and the grid adapter are fields set in
 * onBuildDone, which runs before any search.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.GoogleImageAdapter;
import com.peldetor.id.owner.model.Gimage;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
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
 * Image search dialog: shows the images the server finds for the text (the product photos it
 * holds) and hands the tapped one's URL to onImage.
 */
public class GoogleImageSearchForm {

    public interface OnSelect {
        void onImage(String imageUrl);
    }

    Context mContext;
    ProgressView progressView;
    GoogleImageAdapter googleImageAdapter;
    /**
     * Counts the searches sent; its current value is the number of the newest request.
     */
    int searchSeq;

    public GoogleImageSearchForm(Context context) {
        mContext = context;
    }

    public void open(final String search, final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((TextView) dialog.findViewById(R.id.txtTitle)).setText("Cari Gambar");
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                GridView gridView = (GridView) dialog.findViewById(R.id.gridView);
                googleImageAdapter = new GoogleImageAdapter(mContext, R.layout.sika_a_google_image_adapter, new LinkedList<Gimage>());
                gridView.setAdapter(googleImageAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the adapter's current list, which the latest applied
                        // answer filled.
                        onSelect.onImage(googleImageAdapter.getItem(position).getUrl());
                        dialog.dismiss();
                    }
                });

                EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                edtSearch.setText(search);
                // The listener is added after setText, so filling in the starting text does not
                // search; after that, each character typed sends a new request.
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        imageSearch(s.toString().trim());
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The first search uses the text passed to open, trimmed.
                imageSearch(search.trim());
            }
        };
        builder.positiveAction("TUTUP").contentView(R.layout.sika_mdl_image_grid_modal);
        builder.build(mContext).show();
    }

    private void imageSearch(String search) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        // For example, typing "a" then "ab" gives seq 1 and 2; if the answer for 1 arrives after 2
        // was sent, 1 differs from searchSeq 2 and that answer is dropped.
        final int seq = ++searchSeq;
        RequestParams params = new RequestParams();
        params.put("search", search);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_gimage_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A stale answer returns before hiding the progress view, which the newer request
                // still shows.
                if (seq != searchSeq) return;
                progressView.setVisibility(View.GONE);
                try {
                    JSONArray list = new JSONArray(new JSONObject(new String(responseBody)).getString("gimage_list"));
                    // The adapter is cleared only after the array parsed, so an unreadable answer
                    // leaves the previous images on screen.
                    googleImageAdapter.clear();
                    for (int i = 0; i < list.length(); i++) googleImageAdapter.add(new Gimage(list.getString(i)));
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
