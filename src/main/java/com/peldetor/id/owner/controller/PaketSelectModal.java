/*
 * Shows a full-screen dialog listing packages (Paket) and passes the one the user taps to the
 * caller's OnSelect callback. open() builds the dialog and, once its views exist, wires up the
 * list and calls paketLoad(). paketLoad() first fills the adapter from the JSON cached in
 * preferences under "paket_list_str", then posts to the package-list endpoint. A successful
 * response clears the adapter, refills it from the fresh JSON and overwrites the cache, so cached
 * rows appear at once and server rows replace them when they arrive. The adapter field is shared
 * by open() and paketLoad(), so paketLoad() must only run after onBuildDone has created the
 * adapter.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.PaketSelectAdapter;
import com.peldetor.id.owner.model.Paket;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.ListView;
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

public class PaketSelectModal {
    /**
     * Created anew in each onBuildDone; both the item click listener and paketLoad() read it from
     * this field, so it always refers to the adapter of the most recently built dialog.
     */
    PaketSelectAdapter paketSelectAdapter;

    /**
     * Receives the tapped Paket; closing the dialog through the positive action dismisses it
     * without calling this.
     */
    public interface OnSelect{
        void onClick(Paket paket);
    }

    Context mContext;
    AppPreferences appPreferences;

    public PaketSelectModal(Context context){
        mContext = context;

        appPreferences = new AppPreferences(mContext);
    }

    public void open(final OnSelect onSelect){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Pilih Paket");

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // Starts empty; rows arrive only through paketLoad().
                paketSelectAdapter = new PaketSelectAdapter(mContext, R.layout.sika_a_paket_select_adapter, new LinkedList<Paket>());
                listView.setAdapter(paketSelectAdapter);
                listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    public void onItemClick(android.widget.AdapterView<?> adapterView, android.view.View v, int position, long id) {
                        Paket e = paketSelectAdapter.getItem(position);
                        // The callback runs first and the dialog closes after it.
                        onSelect.onClick(e);
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Called here rather than after show() because the adapter it fills only exists
                // once this build step has run.
                paketLoad();
            }
        };

        builder.contentView(R.layout.sika_mdl_paket_select_modal);
        builder.build(mContext).show();
    }

    private void paketLoad(){
        // An empty default means nothing is cached; the cached value is the whole text of the last
        // accepted server response, not just the array.
        String paketListStr = appPreferences.getString("paket_list_str", "");

        if(!TextUtils.isEmpty(paketListStr)) {
            try {
                JSONObject rootJsonObject = new JSONObject(paketListStr);
                // The value is read as a string and parsed again, so "paket_list" can be either a
                // JSON array or a string holding one.
                String paketListStr2 = rootJsonObject.getString("paket_list");
                JSONArray rootJsonArray = new JSONArray(paketListStr2);

                if (rootJsonArray.length() > 0) {
                    for (int i = 0; i < rootJsonArray.length(); i++) {
                        String paketStr = rootJsonArray.getString(i);

                        Paket paket = new Paket(paketStr);
                        // The adapter's exists check is given the price, so a package whose price
                        // is already listed goes through update instead of being added again.
                        if (paketSelectAdapter.exists(paket.getPrice())) {
                            paketSelectAdapter.update(paket);
                        } else {
                            paketSelectAdapter.add(paket);
                        }
                    }
                }
            }catch (JSONException e) {}
        }

        final LoadingView loadingView = new LoadingView(mContext);

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams params = new RequestParams();
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-api.example/owner_api_v2/paket/paket_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                loadingView.hide();

                // Clearing before parsing drops the cached rows, so a response that fails to parse
                // leaves the list empty.
                paketSelectAdapter.clear();

                String haskellJSON = new String(bytes);

                try {
                    JSONObject rootJsonObject = new JSONObject(haskellJSON);
                    String paketListStr = rootJsonObject.getString("paket_list");
                    JSONArray rootJsonArray = new JSONArray(paketListStr);

                    if (rootJsonArray.length() > 0) {
                        for (int i = 0; i < rootJsonArray.length(); i++) {
                            String paketStr = rootJsonArray.getString(i);

                            Paket paket = new Paket(paketStr);
                            if (paketSelectAdapter.exists(paket.getPrice())) {
                                paketSelectAdapter.update(paket);
                            } else {
                                paketSelectAdapter.add(paket);
                            }
                        }

                        // The cache is replaced only when the response holds at least one package;
                        // an empty array clears the list but leaves the older cache for the next
                        // open.
                        appPreferences.saveString("paket_list_str", haskellJSON);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Cached rows added earlier stay in the list when the request fails.
                loadingView.hide();

                Toast.makeText(mContext, "Koneksi gagal", Toast.LENGTH_LONG).show();
            }
        });
    }
}
