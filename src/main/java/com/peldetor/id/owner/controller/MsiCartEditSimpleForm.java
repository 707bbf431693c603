package com.peldetor.id.owner.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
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

public class MsiCartEditSimpleForm {
    Context mContext;
    /**
     * Replaced by the caller's object in open, so a save writes its edits straight into that Cart.
     */
    Cart  mCart = new Cart();
    AppPreferences appPreferences;
    /**
     * Parsed from the login_detail preference, which is read once at construction.
     */
    LoginDetail loginDetail;
    /**
     * Set to true when the amount field gains focus and to false when a plus or minus button is
     * tapped.
     */
    boolean isAmountEdit = true;

    public MsiCartEditSimpleForm(Context context){
        this.mContext= context;
        appPreferences = new AppPreferences(context);
        String tmpLoginDetail = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(tmpLoginDetail);
    }

    /**
     * Every listener reads the mCart field rather than the cart argument. Calling open again on
     * the same instance therefore makes earlier dialogs save and delete against the newest cart.
     * onEdit is called only after a reply parses.
     */
    public void open(final Cart cart, final MsiCartEditSimpleForm.OnEdit onEdit) {
        this.mCart  = cart;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Loaded from the app assets on each open; if BEBAS.ttf is missing,
                // createFromAsset throws.
                Typeface fontBebas = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");
                TextView txtProductName = (TextView) dialog.findViewById(R.id.txtProductName);
                txtProductName.setTypeface(fontBebas);
                txtProductName.setText(mCart.getProductName());

                TextView txtProductUnit = (TextView) dialog.findViewById(R.id.txtProductUnit);
                txtProductUnit.setText(mCart.getProductUnit());


                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                // The dollar-format watcher is attached before setText, so the initial amount also
                // passes through it.
                edtCartAmount.addTextChangedListener(new NumberUSDTextWatcher(edtCartAmount));
                edtCartAmount.setText(StringFunc.toDollar(mCart.getAmount()));
                edtCartAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus){
                            isAmountEdit = true ;
                        }
                    }
                });
                edtCartAmount.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(!isAmountEdit){
                            return;
                        }
                    }
                });

                final EditText edtCartNote   = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());


                ImageButton btnMinus = (ImageButton) dialog.findViewById(R.id.buttonMinus);
                btnMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isAmountEdit = false;
                        String tmpAmount = edtCartAmount.getText().toString().trim() ;
                        double amountTmp = StringFunc.dollarToDouble(tmpAmount) ;
                        // The shown text is parsed back to a number, so manual edits count. Only
                        // amounts above 1 are lowered: 3 becomes 2, 1 is left as is, and 1.5
                        // becomes 0.5.
                        if (amountTmp > 1){
                            amountTmp = amountTmp - 1;
                            edtCartAmount.setText(StringFunc.toDollar(amountTmp));
                        }
                    }
                });

                ImageButton btnPlus = (ImageButton) dialog.findViewById(R.id.buttonPlus);
                btnPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isAmountEdit = false;
                        String tmpAmount = edtCartAmount.getText().toString().trim() ;
                        double amountTmp = StringFunc.dollarToDouble(tmpAmount) ;
                            // Adds 1 with no upper bound, so 2 becomes 3.
                            amountTmp = amountTmp + 1;
                            edtCartAmount.setText(StringFunc.toDollar(amountTmp));
                    }
                });


                // Captures the amount as it was when the dialog opened, so the field can be
                // restored when Enter rejects an overly long entry.
                final String amountStrTemp = StringFunc.toDollar(mCart.getAmount()) ;
                edtCartAmount.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        String passwordTmp = edtCartAmount.getText().toString().trim();

                        // Enter with fewer than 10 characters in the field submits through the
                        // positive action. With 10 or more characters, it restores the opening
                        // amount and, after 500 ms on the main thread, re-enables select-all and
                        // refocuses the field. Returning true consumes the key either way.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                            if(passwordTmp.length() < 10 ){
                                dialog.positiveActionPerformClick();
                            }else {
                                edtCartAmount.setText(amountStrTemp);
                                Handler h = new Handler(Looper.getMainLooper());
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        edtCartAmount.setSelectAllOnFocus(true);
                                        edtCartAmount.requestFocus();
                                    }
                                }, 500);
                            }
                            return true;

                        }else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                            if(passwordTmp.length() < 10 ){
                                dialog.positiveActionPerformClick();
                            }else {
                                edtCartAmount.setText(amountStrTemp);
                                Handler h = new Handler(Looper.getMainLooper());
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        edtCartAmount.setSelectAllOnFocus(true);
                                        edtCartAmount.requestFocus();
                                    }
                                }, 500);

                            }
                            return true;
                        }
                        // Other keys and key-up events return false, so normal typing goes on.
                        return false;
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Amount and note are written into the Cart before the checks below, so a
                        // rejected save still changes the caller's object.
                        mCart.setAmount(StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim()));
                        mCart.setNote(edtCartNote.getText().toString().trim());
                        // A zero or negative amount, or a product without a positive sale price,
                        // ends the click silently; the dialog stays open and no request is sent.
                        if(mCart.getAmount() <= 0) return;
                        if(mCart.getProductSalePrice() <= 0) return;


                        // A new loading view is created for each request; it is shown in onStart
                        // and hidden by both callbacks.
                        final LoadingView loading = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        // persistent cookie
                        client.setCookieStore(myCookieStore);

                        RequestParams params = new RequestParams();

                        params.put("cart_uxid", mCart.getUxid());
                        params.put("cart_product_name", mCart.getProductName());
                        params.put("cart_amount", StringFunc.toDollar(mCart.getAmount()));
                        params.put("cart_note", mCart.getNote());

                        AppPreferences appPreferences = new AppPreferences(mContext);
                        String strUrl  = appPreferences.getString("protocolHost", "https://") + "store.example/owner_api_v2/msi/cart_simple_update/";
                        client.post(strUrl, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // called before request is started
                                loading.show();

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                loading.hide();

                                // Decoded with the platform default charset.
                                String s = new String(response);

                                try {
                                    JSONObject obj = new JSONObject(s);
                                    // The reply must have transaction and cart_list fields holding
                                    // JSON text. If either is missing, getString throws and
                                    // control lands in the catch, so onSave is not called and the
                                    // dialog stays open.
                                    String tmpTransaction = obj.getString("transaction");
                                    final Transaction mTransaction = new Transaction(tmpTransaction);


                                    String tmpCartList = obj.getString("cart_list");
                                    JSONArray jsonArray = new JSONArray(tmpCartList);
                                    final LinkedList<Cart> list = new LinkedList<Cart>();
                                    // An empty array gives an empty list, which is still passed to
                                    // onSave.
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String tmpCart = jsonArray.getString(i);
                                            Cart cart = new Cart(tmpCart);
                                            list.add(cart);
                                        }
                                    }
                                    // The callback runs before dismiss, so the caller receives the
                                    // new data while the dialog is still showing.
                                    onEdit.onSave(mTransaction,list);

                                    dialog.dismiss();


                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Gagal menyimpan", Toast.LENGTH_SHORT).show();
                                }
                            }



                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Only the loading view is hidden; the dialog stays open with no
                                // message.
                                loading.hide();
                            }
                        });
                    }
                });


                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete asks for no confirmation and sends only the cart's uxid.
                        final LoadingView loading = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                        // persistent cookie
                        client.setCookieStore(myCookieStore);

                        RequestParams params = new RequestParams();

                        params.put("cart_uxid", mCart.getUxid());
                        AppPreferences appPreferences = new AppPreferences(mContext);
                        final String strUrl  = appPreferences.getString("protocolHost", "https://") + "store.example/owner_api_v2/msi/cart_delete/";
                        client.post(strUrl, params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // called before request is started
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                loading.hide();

                                String s = new String(response);

                                try {
                                    JSONObject obj = new JSONObject(s);
                                    String tmpTransaction = obj.getString("transaction");
                                    final Transaction mTransaction = new Transaction(tmpTransaction);

                                    String tmpCartList = obj.getString("cart_list");
                                    JSONArray jsonArray = new JSONArray(tmpCartList);
                                    final LinkedList<Cart> list = new LinkedList<Cart>();
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String tmpCart = jsonArray.getString(i);
                                            Cart cart = new Cart(tmpCart);
                                            list.add(cart);
                                        }
                                    }

                                    // Uses the same parsing as save, but here a JSON error is
                                    // caught silently with no toast.
                                    onEdit.onDelete(mTransaction,list);

                                    dialog.dismiss();

                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // called when the request fails or the server returns an error status
                                loading.hide();
                            }
                        });
                    }
                });

                // Cancelling, for example with a back press, closes the dialog without any request
                // or OnEdit call.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });

                // Focuses the amount field with select-all, so typing right away replaces the
                // shown value.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();

            }
        };

        // SIMPAN is the positive save action and HAPUS the neutral delete action; no dialog title
        // is set.
        builder.positiveAction("SIMPAN")
                .neutralAction("HAPUS")
                .contentView(R.layout.sika_frm_ms_cart_edit_simple_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Both methods receive the updated transaction and the cart list as returned by the server,
     * not only the changed line.
     */
    public interface OnEdit{
        void onSave(Transaction transaction, LinkedList<Cart> list);
        void onDelete(Transaction transaction, LinkedList<Cart> list);
    }
}
