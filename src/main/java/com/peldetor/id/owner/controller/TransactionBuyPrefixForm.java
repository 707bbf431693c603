/*
 * Shows a dialog for entering a transaction-number prefix and sends it to the server. The field
 * starts empty, and the entered prefix is only posted; it is never written into the given
 * Transaction. When the reply parses, the server's Transaction and cart list go to the OnPrefix
 * callback and the dialog closes. A parse error shows a short toast and leaves the dialog open.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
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

public class TransactionBuyPrefixForm {
    Context mContext;
    Transaction mTransaction = new Transaction();

    AppPreferences appPreferences;

    /**
     * Called with the server's transaction and carts only after a successful, parsable reply.
     */
    public interface OnPrefix { void onResponse(Transaction transaction, LinkedList<Cart> carts); }

    public TransactionBuyPrefixForm(Context mContext){
        this.mContext = mContext;
        appPreferences = new AppPreferences(this.mContext);
    }

    public void edit(final Transaction _transaction, final OnPrefix onPrefix){
        mTransaction = _transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog){
                // -1 and -2 are the values Android uses for MATCH_PARENT and WRAP_CONTENT: full
                // width, with height fitted to the content.
                dialog.layoutParams(-1, -2);

                final EditText edtTransactionPrefix = (EditText) dialog.findViewById(R.id.edtTransactionPrefix);
                // AllCaps upper-cases characters as they enter the field, so typing "ab" leaves
                // "AB" in the text that gets posted.
                edtTransactionPrefix.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
                // The field starts blank each time instead of showing any current prefix.
                edtTransactionPrefix.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The prefix is read into a local only; the Transaction passed to edit is
                        // not changed by this form.
                        String prefix = edtTransactionPrefix.getText().toString().trim();
                        final LoadingView loadingView;
                        loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        // Sends cookies persisted by earlier requests that used a
                        // PersistentCookieStore on this context.
                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        // An empty or all-space field is posted as an empty prefix_number, because
                        // nothing checks it first.
                        params.put("prefix_number", prefix);

                        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/owner_api_v2/buy/transaction_prefix_update/";
                        client.post(url, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                loadingView.hide();

                                String response = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String result;
                                    Transaction _transaction;

                                    // getString returns the value as text, so a nested JSON object
                                    // reaches the Transaction constructor as its JSON string.
                                    result = jsonObject.getString("transaction");
                                    _transaction = new Transaction(result);

                                    result = jsonObject.getString("cart_list");
                                    JSONArray jsonArray = new JSONArray(result);
                                    LinkedList<Cart> _carts = new LinkedList<>();
                                    // Builds one Cart per array element. Three entries run i = 0,
                                    // 1 and 2 and give three carts; an empty array gives an empty
                                    // list, and the callback still runs.
                                    for (int i=0; jsonArray.length() > 0 && i < jsonArray.length(); i++) {
                                        result = jsonArray.getString(i);
                                        _carts.add(new Cart(result));
                                    }
                                    onPrefix.onResponse(_transaction, _carts);

                                    // The dialog closes only after the callback has received the
                                    // parsed data.
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                    // This toast appears only when the body fails to parse or
                                    // lacks "transaction" or "cart_list"; the dialog stays open
                                    // for another try.
                                    Toast.makeText(mContext, "Gagal menyimpan prefix", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // An HTTP or network failure only hides the loading view: no
                                // toast, no callback, and the dialog stays open.
                                loadingView.hide();
                            }
                        });
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets typing replace whatever text is present.
                edtTransactionPrefix.setSelectAllOnFocus(true);
                edtTransactionPrefix.requestFocus();
            }
        };
        builder.title("Edit Prefix Nomor Transaksi")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_prefix_form);

        builder.build(mContext).show();
    }
}
