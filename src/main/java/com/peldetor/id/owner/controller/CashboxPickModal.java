/*
 * Shows a full-screen dialog listing cashboxes so the caller can choose one, and reports either
 * the choice or a cancellation through the OnPick callback. open builds the dialog; once its views
 * exist, it creates the list adapter and calls cashboxLoad. cashboxLoad first fills the list from
 * a JSON copy cached in AppPreferences. It then posts to the server and, on a parsable reply,
 * rebuilds the list from the response and overwrites the cache with it. The adapter field is
 * shared between the dialog callbacks and the loader.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CashboxSelectAdapter;
import com.peldetor.id.owner.model.Cashbox;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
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

/**
 * Cashbox Pick Modal Class
 */
public class CashboxPickModal {

    Context mContext;
    /**
     * Created in onBuildDone each time a dialog is built; cashboxLoad and the item click handler
     * read it, so it is null until open has built the dialog.
     */
    CashboxSelectAdapter cashboxSelectAdapter;
    /**
     * Holds the "cashbox_list" cache entry, whose value is the raw text of the last fully parsed
     * server response.
     */
    AppPreferences appPreferences;

    /**
     * Interface On Pick
     */
    public interface OnPick {
        /**
         * Receives the tapped cashbox; the dialog is dismissed right after this returns.
         */
        void onClick(Cashbox cashbox);
        /**
         * Called both when the dialog's positive action button is pressed and when the dialog is
         * cancelled, so in either case the caller receives no item.
         */
        void onCancel();
    }

    /**
     * Constructor
     */
    public CashboxPickModal(Context context){
        this.mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Open
     */
    public void open(final OnPick onPick){

        //Building Simple Dialog....
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Stretches the dialog to full screen width and height.
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Pilih Cashbox");

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {

                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                // Starts empty; rows arrive only through cashboxLoad.
                cashboxSelectAdapter = new CashboxSelectAdapter(mContext, R.layout.sika_a_cashbox_select_adapter, new LinkedList<Cashbox>());
                listView.setAdapter(cashboxSelectAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The callback runs before dismiss, so the picked item is delivered while
                        // the dialog is still showing.
                        Cashbox cashbox = cashboxSelectAdapter.getItem(position);
                        onPick.onClick(cashbox);
                        dialog.dismiss();
                    }
                });

                // Selection happens only by tapping a row, so this button just closes the picker
                // and reports a cancel.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPick.onCancel();
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        onPick.onCancel();
                        dialogInterface.dismiss();
                    }
                });
                // Must run after the adapter is created above, because cashboxLoad writes into
                // cashboxSelectAdapter.
                cashboxLoad();

            }
        };

        builder.contentView(R.layout.sika_mdl_cashbox_modal);
        builder.build(mContext).show();
    }

    /**
     * Do Load Data
     */
    private void cashboxLoad(){
        // Expected to hold the whole JSON response from the last successful request, with the list
        // stored as a string under "cashbox_list".
        String cashboxListSaved = appPreferences.getString("cashbox_list", "");
        if(!TextUtils.isEmpty(cashboxListSaved)){
            try {
                // Cached rows let the list show at once while the request runs; a malformed cache
                // is ignored silently and the list stays empty until the server answers.
                JSONObject object = new JSONObject(cashboxListSaved);
                String listText = object.getString("cashbox_list");
                JSONArray array = new JSONArray(listText);
                if(array.length() > 0){
                    for (int i=0; i<array.length(); i++){
                        String adapterText = array.getString(i);
                        Cashbox cashbox = new Cashbox(adapterText);
                        // Rows are keyed by uxid: an entry already present is replaced in place
                        // and a new one is appended, so duplicate uxids in one array yield a
                        // single row holding the last value.
                        if(cashboxSelectAdapter.exists(cashbox.getUxid())){
                            cashboxSelectAdapter.update(cashbox);
                        }else{
                            cashboxSelectAdapter.add(cashbox);
                        }
                    }
                }
            } catch (JSONException e) {}
        }

        AsyncHttpClient client = new AsyncHttpClient();

        // Cookies persisted on disk go with this request; no other parameters are sent.
        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/cashflow/cashbox_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Cached rows are dropped before parsing, so if the reply is not valid JSON the
                // list ends up empty rather than showing the cached rows.
                cashboxSelectAdapter.clear();
                String textRes = new String(response);
                try {
                    JSONObject object = new JSONObject(textRes);
                    String listText = object.getString("cashbox_list");
                    JSONArray array = new JSONArray(listText);
                    if(array.length() > 0){
                        for (int i=0; i<array.length(); i++){
                            String adapterText = array.getString(i);
                            Cashbox cashbox = new Cashbox(adapterText);
                            if(cashboxSelectAdapter.exists(cashbox.getUxid())){
                                cashboxSelectAdapter.update(cashbox);
                            }else{
                                cashboxSelectAdapter.add(cashbox);
                            }
                        }
                    }

                    // Saved only after the whole array parsed without error, so a bad reply never
                    // replaces a good cache.
                    appPreferences.saveString("cashbox_list", textRes);
                } catch (JSONException e) {}
            }

            // Network errors leave in place whatever the cache put into the list.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

}
