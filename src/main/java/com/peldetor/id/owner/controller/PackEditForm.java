/*
 * Shows a dialog for changing the amount of one Pack: typing updates the Pack's amount and its
 * value from price and amount, SIMPAN posts the amount to the pack update endpoint and hands the
 * server's Product and pack list to OnEdit, and TUTUP puts the earlier amount and value back. The
 * Pack given to open is edited directly, so the caller sees live changes. mProduct and mPackList
 * are fields reused across saves: mPackList is cleared and refilled on each successful response,
 * so onEdit receives the same list object each time.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Pack;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackEditForm {
    /**
     * Called only when the save response parsed fully, before the dialog is dismissed.
     */
    public interface OnEdit {
        void onResponse(Product product, LinkedList<Pack> packList);
    }

    Context mContext;
    /**
     * Shown while the save request runs and hidden when it answers either way.
     */
    Loading loading;

    Pack mPack = new Pack();
    Product mProduct = new Product();
    LinkedList<Pack> mPackList = new LinkedList<Pack>();

    public PackEditForm(Context context) {
        mContext = context;

        loading = new Loading(mContext);
    }

    public void open(Pack pack, final OnEdit onEdit) {
        // The caller's Pack is kept, not a copy. Amount and value are put back if the dialog is
        // closed with TUTUP.
        mPack = pack;
        // Captured before any field is filled, because the amount watcher writes into the same
        // Pack while the user types.
        final double originalAmount = pack.getItemProductAmount();
        final double originalValue = pack.getItemProductValue();
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Full width, with height fitted to the form.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView txtKomposisiItemProductName = (TextView) dialog.findViewById(R.id.txtKomposisiItemProductName);
                txtKomposisiItemProductName.setText(mPack.getItemProductName());

                final EditText edtKomposisiAmount = (EditText) dialog.findViewById(R.id.edtKomposisiItemProductAmount);
                // Added before setText, so this watcher also sees the initial amount.
                edtKomposisiAmount.addTextChangedListener(new NumberUSDTextWatcher(edtKomposisiAmount));
                // The field is filled before the recompute watcher is attached, so this does not
                // rewrite the Pack's amount or value.
                edtKomposisiAmount.setText(StringFunc.toDollar(mPack.getItemProductAmount()));

                TextView txtKomposisiItemProductUnit = (TextView) dialog.findViewById(R.id.txtKomposisiItemProductUnit);
                txtKomposisiItemProductUnit.setText(mPack.getItemProductUnit());

                TextView txtKomposisiItemProductPrice = (TextView) dialog.findViewById(R.id.txtKomposisiItemProductPrice);
                txtKomposisiItemProductPrice.setText(StringFunc.toDollar(mPack.getItemProductPrice()));

                final TextView txtKomposisiItemProductTotalPrice = (TextView) dialog.findViewById(R.id.txtKomposisiItemProductTotalPrice);
                txtKomposisiItemProductTotalPrice.setText(StringFunc.toDollar(mPack.getItemProductValue()));

                edtKomposisiAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Recompute the total price from the entered amount
                        double itemProductCount = StringFunc.dollarToDouble(edtKomposisiAmount.getText().toString().trim());
                        // A positive amount sets value to StringFunc.diKali of price and amount
                        // and shows it.
                        if (itemProductCount > 0) {
                            mPack.setItemProductAmount(itemProductCount);

                            double value = StringFunc.diKali(mPack.getItemProductPrice(), mPack.getItemProductAmount());
                            mPack.setItemProductValue(value);
                            txtKomposisiItemProductTotalPrice.setText(StringFunc.toDollar(mPack.getItemProductValue()));
                        } else {
                            // An amount of zero or below stores 0 and shows "0", but leaves the
                            // Pack's value at its last computed figure.
                            mPack.setItemProductAmount(0);
                            txtKomposisiItemProductTotalPrice.setText("0");
                        }
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The amount is parsed again from the field, so the sent figure is
                        // whatever dollarToDouble returns, not the 0 the watcher stores for
                        // non-positive input.
                        mPack.setItemProductAmount(StringFunc.dollarToDouble(edtKomposisiAmount.getText().toString().trim()));
                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        httpClient.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("pack_uxid", mPack.getUxid());
                        params.put("pack_item_product_amount", mPack.getItemProductAmount());

                        AppPreferences appPreferences = new AppPreferences(mContext);
                        httpClient.post(appPreferences.getString("protocolHost", "https://") + "appserver.example/owner_api_v2/product/pack_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Hidden before parsing, so it is gone whether or not the body
                                // parses.
                                loading.hide();
                                String response = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String productObj = jsonObject.getString("product");
                                    mProduct = new Product(productObj);

                                    String packList = jsonObject.getString("pack_list");
                                    JSONArray jsonArray = new JSONArray(packList);
                                    // Cleared first so the list holds only the packs in this
                                    // response.
                                    mPackList.clear();
                                    if (jsonArray.length() > 0) {
                                        for (int index = 0; index < jsonArray.length(); index++) {
                                            String komposisi = jsonArray.getString(index);
                                            Pack pack = new Pack(komposisi);
                                            mPackList.add(pack);
                                        }
                                    }

                                    // On a JSONException neither the callback nor the dismiss
                                    // runs; the dialog stays open after the toast.
                                    onEdit.onResponse(mProduct, mPackList);
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Gagal menyimpan", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On failure the dialog stays open and the Pack keeps the edited
                                // amount.
                                loading.hide();
                            }

                            @Override
                            public void onRetry(int retryNo) {
                                // nothing to do here
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Restores both figures the watcher may have changed, so the caller's Pack
                        // reads as before the dialog opened.
                        mPack.setItemProductAmount(originalAmount);
                        mPack.setItemProductValue(originalValue);
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets the first keystroke replace the shown amount.
                edtKomposisiAmount.setSelectAllOnFocus(true);
                edtKomposisiAmount.requestFocus();
            }
        };
        // SIMPAN is the positive button that saves, and TUTUP the neutral one that restores and
        // closes.
        builder.title("Edit Item").positiveAction("SIMPAN").neutralAction("TUTUP");
        builder.contentView(R.layout.sika_frm_pack_edit_form);
        builder.build(mContext).show();
    }
}
