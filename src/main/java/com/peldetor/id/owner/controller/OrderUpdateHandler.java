/*
 * Serves as both sender and response handler for the order edit dialogs. post() passes this same
 * object to the HTTP client, so the callbacks below answer every request it sends. The onProcess
 * flag couples post() to those callbacks: post() sets it, and onSuccess and onFailure clear it.
 * Subclasses supply onOrder, which runs only for an OK answer that parses completely.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.widget.Toast;

import com.peldetor.id.owner.model.Bank;
import com.peldetor.id.owner.model.Item;
import com.peldetor.id.owner.model.Order;
import com.gentatekno.mymaterial.app.Loading;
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
 * Posts one change of an order (order/&lt;action&gt;/) for the order forms, shows the answer's message and, on status OK,
 * hands the server's order, items and banks to onOrder. A second post waits until the first has been answered.
 */
abstract class OrderUpdateHandler extends AsyncHttpResponseHandler {
    final Context mContext;
    final Loading loading;
    /**
     * Set by post() and cleared by both outcomes. While it is set, post() returns without sending,
     * so a tap during a pending request is dropped rather than queued.
     */
    boolean onProcess = false;

    OrderUpdateHandler(Context context) {
        mContext = context;
        loading = new Loading(context);
    }

    abstract void onOrder(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);

    void post(String action, RequestParams params) {
        if (onProcess) return;
        onProcess = true;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/order/" + action + "/", params, this);
    }

    @Override
    public void onStart() {
        loading.show();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // Cleared before parsing, so a malformed answer still allows another try.
        onProcess = false;
        loading.hide();
        try {
            JSONObject jObj = new JSONObject(new String(responseBody));
            // The message is toasted whether or not the status is OK.
            if (jObj.has("message")) Toast.makeText(mContext, jObj.getString("message"), Toast.LENGTH_LONG).show();
            // Any status other than OK stops here, as does a missing status, which throws into the
            // catch, and onOrder is not called.
            if (!jObj.getString("status").equals("OK")) return;
            LinkedList<Item> itemList = new LinkedList<>();
            // item_list and bank_list are read with getString and parsed again. Each element's
            // text then goes to the Item or Bank constructor.
            JSONArray items = new JSONArray(jObj.getString("item_list"));
            for (int i = 0; i < items.length(); i++) itemList.add(new Item(items.getString(i)));
            LinkedList<Bank> bankList = new LinkedList<>();
            JSONArray banks = new JSONArray(jObj.getString("bank_list"));
            for (int i = 0; i < banks.length(); i++) bankList.add(new Bank(banks.getString(i)));
            onOrder(new Order(jObj.getString("order_info")), itemList, bankList);
        } catch (JSONException e) {
            // an answer that is not an order: the form stays open
        }
    }

    /**
     * No toast on a network failure: the flag and the loading indicator are reset, and the form
     * stays open.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onProcess = false;
        loading.hide();
    }
}
