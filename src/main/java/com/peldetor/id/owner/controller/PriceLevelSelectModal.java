/*
 * Serves picking and managing price levels from one dialog: show() picks the mode by whether
 * onSelect is null. In pick mode a tapped level goes to the caller and the dialog closes. In
 * manage mode the add row is visible and a tap asks to confirm a delete. The list, save and delete
 * calls all go through post(), which on OK rebuilds the adapter from the level_list in the answer,
 * so the screen always mirrors the server. progressView and levelAdapter are fields assigned in
 * onBuildDone and read by post()'s callbacks, so post() is only called after the dialog has been
 * built.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Level;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's price levels: a named price that a sale takes from a minimum amount on (a level of amount 0 only when picked).
 * open() lets the cashier pick one for a cart line; edit() adds levels and deletes a tapped one.
 */
public class PriceLevelSelectModal {

    /**
     * Receives the level the cashier tapped in pick mode.
     */
    public interface OnSelect {
        void onClick(Level level);
    }

    Context mContext;
    /**
     * Assigned in onBuildDone and shown or hidden by post() around each request.
     */
    ProgressView progressView;
    /**
     * Holds the levels from the last OK answer; post() clears and refills it.
     */
    ArrayAdapter<Level> levelAdapter;

    public PriceLevelSelectModal(Context context) {
        mContext = context;
    }

    /**
     * Pick mode: onSelect is non-null, so the add row is hidden and a tap returns the level.
     */
    public void open(String productUxid, OnSelect onSelect) {
        show("LEVEL HARGA", productUxid, onSelect);
    }

    public void edit(Product product) {
        // Manage mode: passing a null onSelect makes a tap offer deletion and shows the add row.
        show("Level Harga " + product.getName(), product.getUxid(), null);
    }

    private void show(String title, final String productUxid, final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                levelAdapter = new ArrayAdapter<Level>(mContext, R.layout.sika_a_cart_select_adapter) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        Level level = getItem(position);
                        // Each row text is built fresh. A level with amount above 0 gets its
                        // threshold appended, for example amount 12 shows the name followed by
                        // "(JML >= " and the Rupiah form of 12; a level with amount 0 shows its
                        // name alone.
                        View row = LayoutInflater.from(mContext).inflate(R.layout.sika_a_cart_select_adapter, parent, false);
                        ((TextView) row.findViewById(R.id.txtName)).setText(level.getAmount() > 0
                                ? level.getName() + "  (JML >= " + StringFunc.toRupiah(level.getAmount()) + ")" : level.getName());
                        ((TextView) row.findViewById(R.id.txtValue)).setText("Rp " + StringFunc.toRupiah(level.getPrice()));
                        return row;
                    }
                };
                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setAdapter(levelAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final Level level = levelAdapter.getItem(position);
                        // In pick mode the handler returns here, so the delete confirmation below
                        // is never reached.
                        if (onSelect != null) {
                            onSelect.onClick(level);
                            dialog.dismiss();
                            return;
                        }
                        // Deletion needs a YES; NO does nothing and the list stays as it is.
                        new Confirm(mContext).open("YA", "TIDAK", "Yakin ingin hapus level " + level.getName() + " ?", new Confirm.OnConfirm() {
                            @Override
                            public void onYes() {
                                RequestParams params = new RequestParams();
                                params.put("level_uxid", level.getUxid());
                                // No onOk is needed, because the answer's level_list already drops
                                // the deleted level from the list.
                                post("level_delete/", params, null);
                            }

                            @Override
                            public void onNo() {
                            }
                        });
                    }
                });

                // The add row is only usable when managing, not when picking for a cart line.
                dialog.findViewById(R.id.layAdd).setVisibility(onSelect == null ? View.VISIBLE : View.GONE);
                final EditText edtName = (EditText) dialog.findViewById(R.id.edtName);
                final EditText edtAmount = (EditText) dialog.findViewById(R.id.edtAmount);
                final EditText edtPrice = (EditText) dialog.findViewById(R.id.edtPrice);
                // The watchers format the amount and price fields as the user types, and the
                // values are read back through dollarToDouble.
                edtAmount.addTextChangedListener(new NumberUSDTextWatcher(edtAmount));
                edtPrice.addTextChangedListener(new NumberUSDTextWatcher(edtPrice));
                dialog.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = edtName.getText().toString().trim();
                        double price = StringFunc.dollarToDouble(edtPrice.getText().toString());
                        if (name.isEmpty()) {
                            Toast.makeText(mContext, "Silahkan isi nama level", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The price must be positive. The amount is not checked, so it may be left
                        // at 0.
                        if (price <= 0) {
                            Toast.makeText(mContext, "Silahkan isi harga level", Toast.LENGTH_LONG).show();
                            return;
                        }
                        RequestParams params = new RequestParams();
                        params.put("product_uxid", productUxid);
                        params.put("level_name", name);
                        // The amount is sent as a double string, so 12 goes out as "12.0".
                        params.put("level_amount", String.valueOf(StringFunc.dollarToDouble(edtAmount.getText().toString())));
                        params.put("level_price", String.valueOf(price));
                        // The fields are cleared only after an OK answer, so a rejected entry
                        // stays in place for correction.
                        post("level_save/", params, new Runnable() {
                            @Override
                            public void run() {
                                edtName.setText("");
                                edtAmount.setText("");
                                edtPrice.setText("");
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The first load runs last, after the adapter and progressView are assigned,
                // because post()'s callbacks use both.
                RequestParams params = new RequestParams();
                params.put("product_uxid", productUxid);
                post("level_list/", params, null);
            }
        };
        // Only a close action is set; picking, adding and deleting all happen inside the content
        // view.
        builder.title(title).neutralAction("TUTUP").contentView(R.layout.sika_frm_price_level_form);
        builder.build(mContext).show();
    }

    /** Sends the action; the levels in the answer replace the list, its message is shown and onOk runs on status OK. */
    private void post(String action, RequestParams params, final Runnable onOk) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        // The action is appended to the product API path, for example "level_list/".
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/" + action, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject result = new JSONObject(new String(responseBody));
                    // optString returns an empty string for a missing message, so no empty toast
                    // is shown.
                    if (!result.optString("message").isEmpty()) Toast.makeText(mContext, result.getString("message"), Toast.LENGTH_LONG).show();
                    // A non-OK answer leaves the current list and the input fields untouched.
                    if (!result.getString("status").equals("OK")) return;
                    // The list is cleared before refilling so it holds exactly the server's
                    // levels. If level_list is absent, getString throws after the clear, leaving
                    // the list empty and skipping onOk.
                    levelAdapter.clear();
                    JSONArray list = new JSONArray(result.getString("level_list"));
                    // Each array element is passed to Level as its JSON string.
                    for (int i = 0; i < list.length(); i++) levelAdapter.add(new Level(list.getString(i)));
                    if (onOk != null) onOk.run();
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                // On a connection failure the user is told to try again; the list keeps its
                // previous contents.
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }
}
