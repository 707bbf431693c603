/*
 * Shows a dialog for editing one cart line's quantity and note. It then posts the change to the
 * cart update endpoint or, on HAPUS, asks the delete endpoint to remove the line. The amount can
 * be typed, stepped with the minus and plus buttons, or submitted with Enter, which performs the
 * same click as SIMPAN. Both requests reply with a transaction and the full cart list, parsed into
 * a Transaction and a LinkedList of Cart and handed to the caller's OnEdit before the dialog
 * closes. The save path mutates the Cart passed to open() in place.
 */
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
import android.widget.LinearLayout;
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

public class PointCartEditForm {

    Context mContext;
    /**
     * Replaced by the argument of each open() call. Because it holds the caller's reference,
     * setAmount and setNote on save change the caller's Cart itself.
     */
    Cart mCart = new Cart();
    AppPreferences appPreferences;
    LoginDetail loginDetail;

    /**
     * Set true when the amount field gains focus and false by a minus or plus tap.
     */
    boolean isAmountEdit = true;

    /**
     * Receives the server's state after a change: onSave after an update, onDelete after a
     * removal, each with the returned transaction and cart list, called before the dialog is
     * dismissed.
     */
    public interface OnEdit {
        public void onSave(Transaction transaction, LinkedList<Cart> cartList);
        public void onDelete(Transaction transaction, LinkedList<Cart> cartList);
    }

    public PointCartEditForm(Context context) {
        this.mContext = context;
        appPreferences = new AppPreferences(mContext);
        String loginDetailString = appPreferences.getString("login_detail", "");
        this.loginDetail = new LoginDetail(loginDetailString);
    }

    /**
     * Fills the dialog from cart and wires its listeners; onEdit is called only when a response
     * parses fully.
     */
    public void open(final Cart cart, final OnEdit onEdit) {

        this.mCart = cart;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Loaded from the app assets on every open() and applied to the product name and
                // price.
                final Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "BEBAS.ttf");

                final TextView txtProductName = (TextView)dialog.findViewById(R.id.txtProductName);
                txtProductName.setTypeface(typeface);
                txtProductName.setText(mCart.getProductName());

                final TextView txtProductPrice = (TextView)dialog.findViewById(R.id.txtProductPrice);
                txtProductPrice.setTypeface(typeface);
                txtProductPrice.setText(StringFunc.toRupiah(mCart.getProductSalePrice()));

                final TextView txtProductUnit = (TextView)dialog.findViewById(R.id.txtProductUnit);
                txtProductUnit.setText("/" + mCart.getProductUnit());

                final EditText edtCartAmount = (EditText)dialog.findViewById(R.id.edtCartAmount);
                // Attached before setText, so the initial amount also passes through
                // NumberUSDTextWatcher.
                edtCartAmount.addTextChangedListener(new NumberUSDTextWatcher(edtCartAmount));
                edtCartAmount.setText(StringFunc.toDollar(mCart.getAmount()));
                edtCartAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(hasFocus)
                            isAmountEdit = true;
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

                    }
                });

                final EditText edtCartNote = (EditText)dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());

                // Minus steps down by one only while the parsed amount exceeds 1: 3 becomes 2, 1
                // stays 1, and 1.5 becomes 0.5.
                ImageButton buttonMinus = (ImageButton)dialog.findViewById(R.id.buttonMinus);
                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isAmountEdit = false;
                        String amountString = edtCartAmount.getText().toString().trim();
                        double amount = StringFunc.dollarToDouble(amountString);
                        if(amount > 1)
                            edtCartAmount.setText(StringFunc.toDollar(amount - 1));
                    }
                });

                // Plus adds one with no upper bound, so 2 becomes 3.
                ImageButton buttonPlus = (ImageButton)dialog.findViewById(R.id.buttonPlus);
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isAmountEdit = false;
                        String amountString = edtCartAmount.getText().toString().trim();
                        double amount = StringFunc.dollarToDouble(amountString);
                        edtCartAmount.setText(StringFunc.toDollar(amount + 1));
                    }
                });

                // The amount as formatted when the dialog opened, kept as the value Enter
                // restores.
                final String amountStrTemp = StringFunc.toDollar(mCart.getAmount());
                // Enter saves the amount; an overly long amount is reset to the original value instead
                edtCartAmount.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        String amountText = edtCartAmount.getText().toString().trim();

                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_ENTER:
                                case KeyEvent.KEYCODE_NUMPAD_ENTER: {
                                    // The limit applies to the length of the formatted text,
                                    // including any characters the watcher adds. With 9
                                    // characters, Enter submits through the same path as SIMPAN;
                                    // with 10 or more, the field is reset.
                                    if(amountText.length() < 10)
                                        dialog.positiveActionPerformClick();
                                    else {
                                        edtCartAmount.setText(amountStrTemp);

                                        // After 500 ms on the main thread, the field regains focus
                                        // with select-all on, so the next typed digits replace the
                                        // restored value.
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                edtCartAmount.setSelectAllOnFocus(true);
                                                edtCartAmount.requestFocus();
                                            }
                                        }, 500);
                                    }
                                    // Returning true consumes the Enter key-down; key-up events
                                    // and every other key fall through to false.
                                    return true;
                                }
                            }
                        }

                        return false;
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed amount and note go into mCart before validation, so a rejected
                        // save still leaves them on the cart object.
                        mCart.setAmount(StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim()));
                        mCart.setNote(edtCartNote.getText().toString().trim());

                        // A zero or negative amount, or a product without a positive sale price,
                        // ends the tap silently with no request and the dialog still open.
                        if(mCart.getAmount() <= 0) return;
                        if(mCart.getProductSalePrice() <= 0) return;

                        // A new loading view is made per tap, shown on start and hidden on both
                        // success and failure.
                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("cart_uxid", mCart.getUxid());
                        params.put("cart_product_name", mCart.getProductName());
                        params.put("cart_product_sale_price", StringFunc.toDollar(mCart.getProductSalePrice()));
                        params.put("cart_discount_type", mCart.getDiscountType());
                        params.put("cart_discount_value", StringFunc.toDollar(mCart.getDiscountValue()));
                        params.put("cart_amount", StringFunc.toDollar(mCart.getAmount()));
                        params.put("cart_note", mCart.getNote());

                        String URL = new AppPreferences(mContext).getString("protocolHost", "https://")
                                + "shop.example/owner_api_v2/point/cart_update/";
                        client.post(URL, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                                loadingView.hide();

                                String json_result = new String(bytes);
                                try {

                                    JSONObject jsonObject = new JSONObject(json_result);

                                    // Both "transaction" and "cart_list" are required; either one
                                    // missing throws into the catch and no callback runs.
                                    String transaction_json = jsonObject.getString("transaction");
                                    Transaction transaction = new Transaction(transaction_json);

                                    String cart_list_json = jsonObject.getString("cart_list");
                                    // The list is read as text and parsed again as a JSONArray;
                                    // each element is read the same way and built into a Cart, in
                                    // server order.
                                    JSONArray cart_array = new JSONArray(cart_list_json);
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    // An empty array gives an empty list, and onSave still runs
                                    // with it.
                                    if(cart_array.length() > 0) {
                                        for(int idx = 0; idx < cart_array.length(); idx++) {
                                            String cart_json = cart_array.getString(idx);
                                            cartList.add(new Cart(cart_json));
                                        }
                                    }
                                    // The callback runs before dismiss, so the caller gets the
                                    // refreshed data while the dialog is still showing.
                                    onEdit.onSave(transaction, cartList);
                                    dialog.dismiss();

                                }
                                catch(JSONException e) {
                                    // The HTTP request itself succeeded, so the message says the
                                    // change may already be stored and asks the user to check the
                                    // cart; the dialog stays open.
                                    Toast.makeText(mContext, "Balasan server tidak terbaca. Perubahan mungkin sudah tersimpan, periksa keranjang.", Toast.LENGTH_LONG).show();
                                }

                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // On failure only the loading view hides; the dialog stays open
                                // and mCart keeps the edited values.
                                loadingView.hide();
                            }

                        });

                    }
                });

                // Dismisses with no request and no callback.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // HAPUS sends only the cart's uxid to the delete endpoint.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("cart_uxid", mCart.getUxid());

                        String URL = new AppPreferences(mContext).getString("protocolHost", "https://")
                                + "shop.example/owner_api_v2/point/cart_delete/";
                        client.post(URL, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                                loadingView.hide();

                                String json_result = new String(bytes);
                                // Parsing mirrors the update path, but here a parse error shows
                                // nothing and leaves the dialog open.
                                try {

                                    JSONObject jsonObject = new JSONObject(json_result);

                                    String transaction_json = jsonObject.getString("transaction");
                                    Transaction transaction = new Transaction(transaction_json);

                                    String cart_list_json = jsonObject.getString("cart_list");
                                    JSONArray cart_array = new JSONArray(cart_list_json);
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    if(cart_array.length() > 0) {
                                        for(int idx = 0; idx < cart_array.length(); idx++) {
                                            String cart_json = cart_array.getString(idx);
                                            cartList.add(new Cart(cart_json));
                                        }
                                    }
                                    // onDelete receives the cart list as the server returns it
                                    // after the removal.
                                    onEdit.onDelete(transaction, cartList);
                                    dialog.dismiss();

                                }
                                catch(JSONException e) {
                                }

                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // As with the update, a failure only hides the loading view.
                                loadingView.hide();
                            }

                        });
                    }
                });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                    }
                });

                // Focus starts in the amount field with its text selected, so typing replaces the
                // whole amount; gaining focus also sets isAmountEdit through the listener above.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();

            }
        };

        // No title is set. The layout must supply every view id looked up in onBuildDone.
        builder
                .positiveAction("SIMPAN")
                .neutralAction("HAPUS")
                .contentView(R.layout.sika_frm_point_cart_edit_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();

    }

}
