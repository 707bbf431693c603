package com.peldetor.id.owner.controller;

import android.content.Context;

import com.peldetor.id.owner.model.Transaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picker of purchases or purchase returns, drafts or closed ones (path e.g. "buy/draft_list/"); the rows name the
 * supplier where sales name the customer.
 */
public class BuyDataPage extends TransactionSelectPage {
    public BuyDataPage(Context context, String path, String title) {
        super(context, path, title);
    }

    @Override
    Transaction parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new Transaction(o.put("transaction_customer_realname", o.optString("transaction_supplier_realname")).toString());
        } catch (JSONException e) {
            return new Transaction(json);
        }
    }
}
