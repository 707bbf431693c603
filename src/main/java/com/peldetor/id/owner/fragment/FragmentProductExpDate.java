/*
 * Extends the stock list screen to show expiry-date rows. It sets the title, action and list key,
 * and overrides the parent's createAdapter, clear, add(JSONObject) and count hooks to work on an
 * ExpDateRecyclerAdapter. The add button opens a dialog that needs a product code or name and a
 * picked date, then posts exp_save. A confirmed tap on a row posts exp_delete with that row's
 * uxid. Both requests go through post, which shows the server's message and, only on status OK,
 * closes the dialog if one was given and calls load(0).
 */
package com.peldetor.id.owner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.ExpDateRecyclerAdapter;
import com.peldetor.id.owner.model.Exp;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Products' expiry dates, soonest first (red when passed, blue within 30 days). The add button gives a product,
 * found by its code or name, an expiry date; a tap on a row removes its date.
 */
public class FragmentProductExpDate extends FragmentProductStockList {
    /**
     * Assigned in createAdapter; clear, add and count all dereference it, so they need
     * createAdapter to have run first.
     */
    ExpDateRecyclerAdapter expDateRecyclerAdapter;

    /**
     * These inherited fields are set in the constructor, so they hold before any view is built.
     */
    public FragmentProductExpDate() {
        mTitle = "Expired Date";
        mAction = "exp_list";
        mListKey = "exp_list";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the view first, so fab_add comes from its layout; only this screen
        // makes it visible and wires it.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View fabAdd = view.findViewById(R.id.fab_add);
        fabAdd.setVisibility(View.VISIBLE);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the private no-argument add that opens the dialog, not the add(JSONObject)
                // hook.
                add();
            }
        });
        return view;
    }

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        // Each call makes a new, empty adapter and replaces the field, so the hooks below always
        // work on the one most recently returned.
        expDateRecyclerAdapter = new ExpDateRecyclerAdapter(mContext, new ArrayList<Exp>());
        expDateRecyclerAdapter.setOnItemClickListener(new ExpDateRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(final Exp exp) {
                new Confirm(mContext).open("YA", "TIDAK", "Hapus tanggal kedaluwarsa " + exp.getProductName() + " ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        RequestParams params = new RequestParams();
                        params.put("exp_uxid", exp.getUxid());
                        // No dialog is passed, so post has nothing to dismiss and only shows the
                        // message and reloads on OK.
                        post("exp_delete", params, null);
                    }

                    @Override
                    public void onNo() {
                    }
                });
            }
        });
        return expDateRecyclerAdapter;
    }

    @Override
    void clear() {
        expDateRecyclerAdapter.clear();
    }

    @Override
    void add(JSONObject row) {
        // Each row object is passed to Exp as its JSON text.
        expDateRecyclerAdapter.add(new Exp(row.toString()));
    }

    @Override
    int count() {
        return expDateRecyclerAdapter.getCount();
    }

    private void add() {
        // A one-element array lets the picker's inner listener write the value; 0 means no date
        // picked yet and blocks saving.
        final int[] date = {0};
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final EditText edtCode = (EditText) dialog.findViewById(R.id.edtCode);
                final Button buttonDate = (Button) dialog.findViewById(R.id.buttonDate);
                buttonDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on today's day, month index and year.
                        new MyDatePicker(mContext).open(TimeFunc.getDayInt(), TimeFunc.getMonthIdx(), TimeFunc.getYearInt(), new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int year, int month, int day) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only the timestamp callback is used; it stores the value for
                                // saving and shows it on the button as a date.
                                date[0] = timestamp;
                                buttonDate.setText(TimeFunc.getDateInd(timestamp));
                            }
                        });
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String code = edtCode.getText().toString().trim();
                        // The code is checked before the date, and either failure leaves the
                        // dialog open with its input kept.
                        if (code.isEmpty()) {
                            Toast.makeText(mContext, "Silahkan isi kode atau nama produk", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (date[0] == 0) {
                            Toast.makeText(mContext, "Silahkan pilih tanggal kedaluwarsa", Toast.LENGTH_LONG).show();
                            return;
                        }
                        RequestParams params = new RequestParams();
                        params.put("product_code", code);
                        params.put("exp_timestamp", date[0]);
                        // The dialog goes with the request, so it closes only when the server
                        // answers OK; on any other answer it stays open for another try.
                        post("exp_save", params, dialog);
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog without any request.
                        dialog.dismiss();
                    }
                });
            }
        };
        // The content layout supplies edtCode and buttonDate, which onBuildDone looks up by id.
        builder.title("Tanggal Kedaluwarsa").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_exp_date_form);
        builder.build(mContext).show();
    }

    /** Saves or deletes, shows the server's message and, when done, closes the form and reloads the list. */
    private void post(String action, RequestParams params, final Dialog dialog) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/stock/" + action + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject api = new JSONObject(new String(response));
                    // The server's message is shown whatever the status, so a refusal is shown to
                    // the user too.
                    Toast.makeText(mContext, api.optString("message"), Toast.LENGTH_LONG).show();
                    // A missing status throws JSONException, which is caught, so nothing is closed
                    // or reloaded.
                    if (api.getString("status").equals("OK")) {
                        if (dialog != null) dialog.dismiss();
                        load(0);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressView.setVisibility(View.GONE);
                // On a failed request the dialog, if any, stays open and the list is not reloaded.
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }
}
