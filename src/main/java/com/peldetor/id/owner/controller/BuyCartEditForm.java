/*
 * Shows a dialog prefilled from one Cart line and posts the edited line to the server. The amount
 * and price fields both feed one TextWatcher, which recomputes a read-only total, and a switch
 * chooses whether the money or the percent discount field is shown and sent. The history button
 * opens CartHistorySupplierSelectModal and copies the chosen line's base price into the price
 * field. On save, the fields go to the module's cart_update path; an OK reply is parsed into a
 * Transaction and a list of Cart lines and passed to OnEdit, and only then is the dialog closed.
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
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.Switch;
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

/**
 * Dialog for one line of a purchase ("buy") or purchase return ("rbuy"): amount, purchase price (a past price can be
 * picked from the supplier price history when the outlet enables it), a discount of the whole line in money or percent,
 * and a note. Saving posts module/cart_update; the answer goes to OnEdit, a refusal is toasted and leaves it open.
 */
public class BuyCartEditForm {
    Context mContext;
    /**
     * Inserted into the request path between owner_api_v2 and cart_update.
     */
    String mModule;
    /**
     * Replaced by each open; the dialog callbacks read this field, so they act on the cart passed
     * to the latest open.
     */
    Cart mCart = new Cart();

    public interface OnEdit {
        /**
         * Receives the reply's transaction and every line in its cart_list, not only the edited
         * line.
         */
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public BuyCartEditForm(Context context, String module) {
        mContext = context;
        mModule = module;
    }

    public void open(Cart cart, final OnEdit onEdit) {
        mCart = cart;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                edtCartProductName.setText(mCart.getProductName());
                edtCartProductName.setEnabled(false);
                ((TextView) dialog.findViewById(R.id.txtCartProductUnit)).setText(mCart.getProductUnit());
                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                // Although the id names the sale price, this field holds and sends the base price.
                final EditText edtCartProductPrice = (EditText) dialog.findViewById(R.id.edtCartProductSalePrice);
                final EditText edtCartProductTotalPrice = (EditText) dialog.findViewById(R.id.edtCartProductTotalPrice);
                edtCartProductTotalPrice.setEnabled(false);
                edtCartProductPrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductPrice));
                TextWatcher total = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        edtCartProductTotalPrice.setText(StringFunc.toDollar(StringFunc.diKali(StringFunc.dollarToDouble(edtCartAmount.getText().toString()),
                                StringFunc.dollarToDouble(edtCartProductPrice.getText().toString()))));
                    }
                };
                edtCartAmount.addTextChangedListener(total);
                edtCartProductPrice.addTextChangedListener(total);
                // Set after the watchers are attached, so the total is already filled when the
                // dialog opens.
                edtCartAmount.setText(StringFunc.toDollar(mCart.getAmount()));
                edtCartProductPrice.setText(StringFunc.toDollar(mCart.getProductBasePrice()));
                // The price-level button of this shared layout is hidden here.
                dialog.findViewById(R.id.buttonPriceLevel).setVisibility(View.GONE);
                View buttonCartHistory = dialog.findViewById(R.id.buttonCartHistory);
                buttonCartHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen line's base price replaces the price text, which fires the
                        // total watcher.
                        new CartHistorySupplierSelectModal(mContext).open(mCart.getProductUxid(), new CartHistorySupplierSelectModal.OnSelect() {
                            @Override
                            public void onClick(Cart cart) {
                                edtCartProductPrice.setText(StringFunc.toDollar(cart.getProductBasePrice()));
                            }
                        });
                    }
                });
                // The history button stays only when the login detail's supplier price-history
                // flag is exactly "1"; the login detail is read fresh from preferences each time a
                // dialog is built.
                if (!new LoginDetail(new AppPreferences(mContext).getString("login_detail", "")).getPriceHistorySupplierEnable().equals("1")) {
                    buttonCartHistory.setVisibility(View.GONE);
                }
                // The per-item discount row is hidden, leaving only the whole-line money and
                // percent rows.
                dialog.findViewById(R.id.layCartDiscountItemValue).setVisibility(View.GONE);
                final View layMoney = dialog.findViewById(R.id.layCartDiscountTotalValue), layPercent = dialog.findViewById(R.id.layCartDiscountValue);
                final EditText edtMoney = (EditText) dialog.findViewById(R.id.edtCartDiscountTotalValue);
                edtMoney.addTextChangedListener(new NumberUSDTextWatcher(edtMoney));
                final EditText edtPercent = (EditText) dialog.findViewById(R.id.edtCartDiscountValue);
                final Switch swCartDiscountType = (Switch) dialog.findViewById(R.id.swCartDiscountType);
                // Toggling only swaps which row is visible; the text in both fields is kept.
                swCartDiscountType.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        layPercent.setVisibility(checked ? View.VISIBLE : View.GONE);
                        layMoney.setVisibility(checked ? View.GONE : View.VISIBLE);
                    }
                });
                // Any discount type other than PERCENTAGE opens in money mode, and the saved
                // discount value is written only into the field of that type; the other field is
                // not filled.
                boolean percentage = mCart.getDiscountType().equals("PERCENTAGE");
                swCartDiscountType.setChecked(percentage);
                layPercent.setVisibility(percentage ? View.VISIBLE : View.GONE);
                layMoney.setVisibility(percentage ? View.GONE : View.VISIBLE);
                (percentage ? edtPercent : edtMoney).setText(StringFunc.toDollar(mCart.getDiscountValue()));
                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The discount type and its field are chosen by the switch at tap time,
                        // not by the cart's saved type.
                        boolean percentage = swCartDiscountType.isChecked();
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("cart_uxid", mCart.getUxid());
                        params.put("cart_amount", edtCartAmount.getText().toString().trim());
                        params.put("cart_product_base_price", edtCartProductPrice.getText().toString().trim());
                        params.put("cart_discount_type", percentage ? "PERCENTAGE" : "MONEY");
                        params.put("cart_discount_value", StringFunc.toDollar(StringFunc.dollarToDouble((percentage ? edtPercent : edtMoney).getText().toString().trim())));
                        params.put("cart_note", edtCartNote.getText().toString().trim());
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/" + mModule + "/cart_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                loadingView.hide();
                                try {
                                    JSONObject obj = new JSONObject(new String(responseBody));
                                    // A non-OK status toasts the server message and returns, so
                                    // OnEdit is not called and the dialog stays open.
                                    if (!obj.getString("status").equals("OK")) {
                                        Toast.makeText(mContext, obj.getString("message"), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    JSONArray cartArray = obj.getJSONArray("cart_list");
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    // Each cart_list item is read as a string and parsed by the
                                    // Cart constructor.
                                    for (int i = 0; i < cartArray.length(); i++) cartList.add(new Cart(cartArray.getString(i)));
                                    // OnEdit runs before the dismiss, so it is called while the
                                    // dialog is still showing.
                                    onEdit.onResponse(new Transaction(obj.getString("transaction")), cartList);
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // An HTTP or network failure shows the same toast, and the dialog
                                // stays open.
                                loadingView.hide();
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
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
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };
        // The dialog title is the product name taken from the cart when the dialog opens.
        builder.title(mCart.getProductName()).positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_sell_cart_edit_form);
        builder.build(mContext).show();
    }
}
