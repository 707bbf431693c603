/*
 * Shows a modal dialog for editing one sales cart line (quantity, unit price, line total, note and
 * discount) and posts the edited values to the server's cart update endpoint. open fills the
 * fields from the given Cart and wires text watchers that keep them consistent. Amount and unit
 * price drive the line total, the total drives a floored unit price, and in money mode a per-item
 * discount and a total discount drive each other and a combined discount field. Focus listeners
 * set shared boolean flags that decide which watcher may write into the other fields, so a
 * programmatic setText does not bounce back. Saving copies the fields into the Cart, sends them
 * when amount and price are both positive, and hands the returned transaction and cart list to the
 * OnEdit callback before closing.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Level;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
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
 * Holds the cart being edited and the flags shared by every listener in the dialog. These are
 * instance fields, so their values carry over if open is called again on the same object.
 */
public class SellCartEditForm {
    Context mContext;
    AppPreferences appPreferences;
    LoginDetail loginDetail;
    Cart mCart = new Cart();
    /**
     * Write guards for the amount, unit price and total watchers, set by the focus listeners.
     * While isTotalEdit is true the price watcher leaves the total alone. While isSatuanEdit is
     * true the total watcher leaves the price alone. Both start true.
     */
    boolean isAmountEdit = true, isSatuanEdit = true, isTotalEdit = true, isOnChange = false;
    /**
     * Trimmed text of the price or total field captured when that field gains focus. The matching
     * watcher compares against it and sets isOnChange once the text differs.
     */
    String oldPriceValue = "", oldTotalValue = "";
    /**
     * Guards for the two money-discount watchers. A false isDiscountMoneyTotalEdit lets the
     * per-item watcher write the total discount, and a false isDiscountMoneyItemEdit lets the
     * total watcher write the per-item discount. Both start true, so the setText calls made while
     * loading the dialog on a first open do not cascade.
     */
    boolean isDiscountMoneyItemEdit = true, isDiscountMoneyTotalEdit = true;

    /**
     * Reads the stored login_detail preference, defaulting to an empty string, and parses it into
     * a LoginDetail.
     */
    public SellCartEditForm(Context ctx) {
        mContext = ctx;
        appPreferences = new AppPreferences(mContext);
        loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
    }

    /**
     * Keeps a reference to the caller's Cart, not a copy, so pressing save writes the edited
     * values straight into the caller's object, even when the request is never sent.
     */
    public void open(Cart cart, final OnEdit onEdit) {
        mCart = cart;
        // All field lookups and listener wiring happen inside onBuildDone, where the dialog's
        // content view can be searched with findViewById.
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtCartProductName = (EditText) dialog.findViewById(R.id.edtCartProductName);
                edtCartProductName.setText(mCart.getProductName());
                // The product name is shown read-only. Save still reads it back, so the name sent
                // is the one the cart already had.
                edtCartProductName.setEnabled(false);
                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.setText(StringFunc.toDollar(mCart.getAmount()));
                TextView txtCartProductUnit = (TextView) dialog.findViewById(R.id.txtCartProductUnit);
                txtCartProductUnit.setText(mCart.getProductUnit());
                final EditText edtCartProductSalePrice = (EditText) dialog.findViewById(R.id.edtCartProductSalePrice);
                edtCartProductSalePrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductSalePrice));
                // The price and total fields are filled before their syncing watchers are attached
                // further down, so loading the cart only runs the formatting watchers and triggers
                // no cross updates.
                edtCartProductSalePrice.setText(StringFunc.toDollar(mCart.getProductSalePrice()));
                final EditText edtCartProductTotalPrice = (EditText) dialog.findViewById(R.id.edtCartProductTotalPrice);
                edtCartProductTotalPrice.addTextChangedListener(new NumberUSDTextWatcher(edtCartProductTotalPrice));
                edtCartProductTotalPrice.setText(StringFunc.toDollar(mCart.getSaleValue()));
                final EditText edtCartDiscountItemValue = (EditText) dialog.findViewById(R.id.edtCartDiscountItemValue);
                edtCartDiscountItemValue.addTextChangedListener(new NumberUSDTextWatcher(edtCartDiscountItemValue));
                final EditText edtCartDiscountTotalValue = (EditText) dialog.findViewById(R.id.edtCartDiscountTotalValue);
                edtCartDiscountTotalValue.addTextChangedListener(new NumberUSDTextWatcher(edtCartDiscountTotalValue));
                // Combined discount that save sends as cart_discount_value. It has no watcher of
                // its own. In percentage mode it is typed directly; in money mode the discount
                // watchers mirror the total discount into it.
                final EditText edtCartDiscountValue = (EditText) dialog.findViewById(R.id.edtCartDiscountValue);

                // Focusing the amount lets the price watcher write the total and stops the total
                // watcher from writing the price back.
                edtCartAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            isAmountEdit = true;
                            isSatuanEdit = true;
                            isTotalEdit = false;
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
                        // Recomputes the line total from the new amount and the current unit
                        // price. Example: amount 3 at price 12500 gives a total of 37500. A zero,
                        // negative or unparsable amount sets the total to "0".
                        double m_Sa = StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim());
                        if (m_Sa > 0) {
                            double m_Sv = StringFunc.diKali(StringFunc.dollarToDouble(edtCartProductSalePrice.getText().toString().trim()), m_Sa);
                            edtCartProductTotalPrice.setText(StringFunc.toDollar(m_Sv));
                        } else {
                            edtCartProductTotalPrice.setText("0");
                        }
                        // Follows the mode on screen: the per-item discount field is shown only
                        // in money mode.
                        if (edtCartDiscountItemValue.isShown()) {
                            double m_Ds = StringFunc.dollarToDouble(edtCartDiscountItemValue.getText().toString().trim());
                            if (m_Ds > 0 && m_Sa > 0) {
                                // Both guards are set true so that neither discount watcher reacts
                                // to the two setText calls below. The amount watcher writes both
                                // fields itself.
                                isDiscountMoneyItemEdit = true;
                                isDiscountMoneyTotalEdit = true;
                                // Example: per-item discount 500 with amount 3 gives 1500, written
                                // to the total discount and to the combined discount that is
                                // saved.
                                double m_Dv = StringFunc.diKali(m_Ds, m_Sa);
                                edtCartDiscountTotalValue.setText(StringFunc.toDollar(m_Dv));
                                edtCartDiscountValue.setText(StringFunc.toDollar(m_Dv));
                            }
                        }
                    }
                });
                // Focusing the unit price lets its watcher write the total while the total watcher
                // stays passive. The current text is remembered for change detection.
                edtCartProductSalePrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            isAmountEdit = false;
                            isSatuanEdit = true;
                            isTotalEdit = false;
                            oldPriceValue = edtCartProductSalePrice.getText().toString().trim();
                        }
                    }
                });
                edtCartProductSalePrice.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Skipped while the total field is focused. In that case the total watcher
                        // is the one writing this field, and recomputing the total here would
                        // overwrite what the user typed.
                        if (!isTotalEdit) {
                            String newPriceValue = edtCartProductSalePrice.getText().toString().trim();
                            if (!oldPriceValue.equals(newPriceValue)) {
                                isOnChange = true;
                            }
                            double m_Sa = StringFunc.dollarToDouble(newPriceValue);
                            double m_Cu = StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim());
                            // Example: price 12500 and amount 2 give a total of 25000. If either
                            // value is not positive, the total is set to "0".
                            if (m_Sa > 0 && m_Cu > 0) {
                                double m_Sv = StringFunc.diKali(m_Sa, m_Cu);
                                edtCartProductTotalPrice.setText(StringFunc.toDollar(m_Sv));
                            } else {
                                edtCartProductTotalPrice.setText("0");
                            }
                        }
                    }
                });
                // Focusing the total reverses the roles. Its watcher may now write the unit price,
                // and the price watcher stops writing the total.
                edtCartProductTotalPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            isAmountEdit = false;
                            isSatuanEdit = false;
                            isTotalEdit = true;
                            oldTotalValue = edtCartProductTotalPrice.getText().toString().trim();
                        }
                    }
                });
                edtCartProductTotalPrice.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Runs only while isSatuanEdit is false, which only the total field's
                        // focus listener sets.
                        if (!isSatuanEdit) {
                            String newTotalValue = edtCartProductTotalPrice.getText().toString().trim();
                            if (!oldTotalValue.equals(newTotalValue)) {
                                isOnChange = true;
                            }
                            double m_Sv = StringFunc.dollarToDouble(newTotalValue);
                            double m_Cu = StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim());
                            if (m_Sv > 0 && m_Cu > 0) {
                                // The unit price is rounded down. Example: total 10000 over amount
                                // 3 gives 3333.33, floored to 3333. The total field keeps 10000,
                                // and only the price and amount are sent on save, so the server
                                // receives 3333 per unit.
                                double m_Sa = StringFunc.diBagi(m_Sv, m_Cu);
                                m_Sa = Math.floor(m_Sa);
                                edtCartProductSalePrice.setText(StringFunc.toDollar(m_Sa));
                            } else {
                                // A non-positive total or amount sets the price to "0". That
                                // blocks saving, because save requires a positive price.
                                edtCartProductSalePrice.setText("0");
                            }
                        }
                    }
                });
                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());
                // A discount of zero or less is shown as the plain text "0" instead of being
                // formatted.
                String discountValueText = mCart.getDiscountValue() > 0
                        ? StringFunc.toDollar(mCart.getDiscountValue())
                        : "0";
                edtCartDiscountValue.setText(discountValueText);
                // Focusing the per-item discount lets its watcher write the total discount and
                // keeps the total watcher from writing back.
                edtCartDiscountItemValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            isDiscountMoneyItemEdit = true;
                            isDiscountMoneyTotalEdit = false;
                        }
                    }
                });
                edtCartDiscountItemValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Its own setText into the total discount does not loop back, because the
                        // total watcher needs isDiscountMoneyItemEdit to be false, and this
                        // field's focus set it to true.
                        if (!isDiscountMoneyTotalEdit) {
                            double m_Ds = StringFunc.dollarToDouble(edtCartDiscountItemValue.getText().toString().trim());
                            double m_Sa = StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim());
                            double m_Dv = 0;
                            if (m_Ds > 0 && m_Sa > 0) {
                                // Example: 250 off per item with amount 4 gives a total discount
                                // of 1000. If either value is not positive, both fields below
                                // receive a formatted zero.
                                m_Dv = StringFunc.diKali(m_Ds, m_Sa);
                            }
                            edtCartDiscountTotalValue.setText(StringFunc.toDollar(m_Dv));
                            edtCartDiscountValue.setText(StringFunc.toDollar(m_Dv));
                        }
                    }
                });
                // Focusing the total discount lets its watcher derive the per-item value, while
                // the per-item watcher stays passive.
                edtCartDiscountTotalValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            isDiscountMoneyItemEdit = false;
                            isDiscountMoneyTotalEdit = true;
                        }
                    }
                });
                edtCartDiscountTotalValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!isDiscountMoneyItemEdit) {
                            double m_Dv = StringFunc.dollarToDouble(edtCartDiscountTotalValue.getText().toString().trim());
                            double m_Sa = StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim());
                            double m_Ds = 0;
                            if (m_Dv > 0 && m_Sa > 0) {
                                m_Ds = StringFunc.diBagi(m_Dv, m_Sa);
                            }
                            edtCartDiscountItemValue.setText(StringFunc.toDollar(m_Ds));
                            edtCartDiscountValue.setText(StringFunc.toDollar(m_Dv));
                        }
                    }
                });

                final LinearLayout layCartDiscountType = (LinearLayout) dialog.findViewById(R.id.layCartDiscountType);
                final LinearLayout layCartDiscountItemValue = (LinearLayout) dialog.findViewById(R.id.layCartDiscountItemValue);
                final LinearLayout layCartDiscountTotalValue = (LinearLayout) dialog.findViewById(R.id.layCartDiscountTotalValue);
                final LinearLayout layCartDiscountValue = (LinearLayout) dialog.findViewById(R.id.layCartDiscountValue);
                // Only the exact text "PERCENTAGE" selects percentage mode. Any other stored type
                // shows the two money-discount fields.
                final boolean isPercentage = mCart.getDiscountType().equals("PERCENTAGE");
                if (isPercentage) {
                    layCartDiscountItemValue.setVisibility(View.GONE);
                    layCartDiscountTotalValue.setVisibility(View.GONE);
                    layCartDiscountValue.setVisibility(View.VISIBLE);
                } else {
                    layCartDiscountItemValue.setVisibility(View.VISIBLE);
                    layCartDiscountTotalValue.setVisibility(View.VISIBLE);
                    layCartDiscountValue.setVisibility(View.GONE);
                    // In money mode the stored discount is treated as the line's total discount,
                    // and the per-item value is derived from it. Example: 3000 over amount 4 shows
                    // 750 per item. With no positive discount or amount, the per-item field keeps
                    // its layout text.
                    edtCartDiscountTotalValue.setText(StringFunc.toDollar(mCart.getDiscountValue()));
                    if (mCart.getDiscountValue() > 0 && mCart.getAmount() > 0) {
                        double cartDiscountPriceUnit = StringFunc.diBagi(mCart.getDiscountValue(), mCart.getAmount());
                        edtCartDiscountItemValue.setText(StringFunc.toDollar(cartDiscountPriceUnit));
                    }
                }
                final Switch swCartDiscountType = (Switch) dialog.findViewById(R.id.swCartDiscountType);
                // The switch is set before its listener is attached, so the initial state does not
                // run the listener's reset of the discount fields to zero.
                swCartDiscountType.setChecked(isPercentage);
                // Each toggle clears all three discount fields to "0" and focuses the field used
                // in the new mode. Any discount entered earlier is dropped.
                swCartDiscountType.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean isChecked) {
                        if (isChecked) {
                            layCartDiscountItemValue.setVisibility(View.GONE);
                            layCartDiscountTotalValue.setVisibility(View.GONE);
                            layCartDiscountValue.setVisibility(View.VISIBLE);
                            edtCartDiscountValue.setText("0");
                            edtCartDiscountItemValue.setText("0");
                            edtCartDiscountTotalValue.setText("0");
                            edtCartDiscountValue.setSelectAllOnFocus(true);
                            edtCartDiscountValue.requestFocus();
                        } else {
                            layCartDiscountItemValue.setVisibility(View.VISIBLE);
                            layCartDiscountTotalValue.setVisibility(View.VISIBLE);
                            layCartDiscountValue.setVisibility(View.GONE);
                            edtCartDiscountValue.setText("0");
                            edtCartDiscountItemValue.setText("0");
                            edtCartDiscountTotalValue.setText("0");
                            edtCartDiscountItemValue.setSelectAllOnFocus(true);
                            edtCartDiscountItemValue.requestFocus();
                        }
                    }
                });
                ImageButton buttonPriceLevel = (ImageButton) dialog.findViewById(R.id.buttonPriceLevel);
                buttonPriceLevel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new PriceLevelSelectModal(mContext).open(mCart.getProductUxid(),
                                new PriceLevelSelectModal.OnSelect() {
                                    @Override
                                    public void onClick(Level level) {
                                        // The chosen level's price goes into the unit price field.
                                        // Whether the total is recomputed depends on the flags
                                        // left by the last focused field.
                                        edtCartProductSalePrice.setText(StringFunc.toDollar(level.getPrice()));
                                    }
                                });
                    }
                });
                final ImageButton buttonCartHistory = (ImageButton) dialog.findViewById(R.id.buttonCartHistory);
                buttonCartHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Offers this customer's earlier cart entries for the same product and
                        // copies the chosen one's price and discount into the form.
                        new CartHistoryCustomerSelectModal(mContext).open(mCart.getProductUxid(), mCart.getCustomerUxid(),
                                new CartHistoryCustomerSelectModal.OnSelect() {
                                    @Override
                                    public void onClick(Cart cartHistory) {
                                        boolean isPercentage = cartHistory.getDiscountType().equals("PERCENTAGE");
                                        if (isPercentage) {
                                            // Sets the same flags and old value as focusing the
                                            // price field, so the price setText below recomputes
                                            // the total from the current amount and records a
                                            // change when it differs.
                                            isAmountEdit = false;
                                            isSatuanEdit = true;
                                            isTotalEdit = false;
                                            oldPriceValue = edtCartProductSalePrice.getText().toString().trim();
                                            // The switch is set before the discount and price
                                            // fields are filled, so values written afterwards are
                                            // the ones left in the fields.
                                            swCartDiscountType.setChecked(isPercentage);
                                            edtCartDiscountValue.setText(StringFunc.toDollar(cartHistory.getDiscountValue()));
                                            edtCartProductSalePrice.setText(StringFunc.toDollar(cartHistory.getProductSalePrice()));
                                            layCartDiscountItemValue.setVisibility(View.GONE);
                                            layCartDiscountTotalValue.setVisibility(View.GONE);
                                            layCartDiscountValue.setVisibility(View.VISIBLE);
                                        } else {
                                            swCartDiscountType.setChecked(isPercentage);
                                            edtCartProductSalePrice.setText(StringFunc.toDollar(cartHistory.getProductSalePrice()));
                                            layCartDiscountItemValue.setVisibility(View.VISIBLE);
                                            layCartDiscountTotalValue.setVisibility(View.VISIBLE);
                                            layCartDiscountValue.setVisibility(View.GONE);
                                            // Acts like focusing the per-item discount, so the
                                            // per-item setText below runs its watcher. That
                                            // watcher rewrites the total and combined discounts as
                                            // the history's per-unit discount times the amount
                                            // currently in the amount field.
                                            isDiscountMoneyItemEdit = true;
                                            isDiscountMoneyTotalEdit = false;
                                            // Example: a historical 500 per unit with a stored
                                            // amount of 3 gives 1500. This uses the cart's stored
                                            // amount, and the watcher then recomputes from the
                                            // on-screen amount.
                                            double cartDiscountValue = StringFunc.diKali(cartHistory.getDiscountPriceUnit(), mCart.getAmount());
                                            edtCartDiscountValue.setText(StringFunc.toDollar(cartDiscountValue));
                                            edtCartDiscountItemValue.setText(StringFunc.toDollar(cartHistory.getDiscountPriceUnit()));
                                            // Only the money branch changes the cart's stored
                                            // type. On save, the type is taken from the switch
                                            // anyway.
                                            mCart.setDiscountType(cartHistory.getDiscountType());
                                        }
                                    }
                                });
                    }
                });
                // History lookup needs a customer, so the button is hidden when the cart's
                // customer id is null or empty.
                if (TextUtils.isEmpty(mCart.getCustomerUxid())) {
                    buttonCartHistory.setVisibility(View.GONE);
                }
                // Snapshot of the starting amount text, restored when an over-long amount is
                // submitted with Enter.
                final String amountStrTemp = StringFunc.toDollar(mCart.getAmount());
                edtCartAmount.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        String value = edtCartAmount.getText().toString().trim();
                        // Enter on key-down submits only while the trimmed amount text is shorter
                        // than 10 characters. A 10-character entry such as 1234567890 is replaced
                        // by the starting value, which also recomputes the total through the
                        // amount watcher.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                            if (value.length() < 10) {
                                dialog.positiveActionPerformClick();
                            } else {
                                edtCartAmount.setText(amountStrTemp);
                                // Focus and select-all are re-applied after a 500 ms delay on the
                                // main thread, letting the reset text settle first.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        edtCartAmount.setSelectAllOnFocus(true);
                                        edtCartAmount.requestFocus();
                                    }
                                }, 500);
                            }
                            // Consuming the key-down stops the Enter key from also being handled
                            // elsewhere. Key-up events fall through to the final return false.
                            return true;
                        }
                        // Numpad Enter gets the same handling as the main Enter key.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                            if (value.length() < 10) {
                                dialog.positiveActionPerformClick();
                            } else {
                                edtCartAmount.setText(amountStrTemp);
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        edtCartAmount.setSelectAllOnFocus(true);
                                        edtCartAmount.requestFocus();
                                    }
                                }, 500);
                            }
                            return true;
                        }
                        return false;
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both discount modes save the combined discount field. In money mode it
                        // holds the total discount mirrored by the watchers; in percentage mode it
                        // holds the typed value.
                        double cartProductSalePrice = StringFunc.dollarToDouble(edtCartProductSalePrice.getText().toString().trim());
                        double cartDiscountValue = StringFunc.dollarToDouble(edtCartDiscountValue.getText().toString().trim());
                        mCart.setProductName(edtCartProductName.getText().toString().trim());
                        mCart.setAmount(StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim()));
                        mCart.setProductSalePrice(cartProductSalePrice);
                        mCart.setNote(edtCartNote.getText().toString().trim());
                        mCart.setDiscountValue(cartDiscountValue);
                        // The saved discount type comes from the switch, not from the cart's
                        // stored type.
                        String discountType = swCartDiscountType.isChecked() ? "PERCENTAGE" : "MONEY";
                        mCart.setDiscountType(discountType);
                        // Without a positive amount and a positive price, no request is made and
                        // the dialog stays open with no message. The cart fields above have
                        // already been overwritten.
                        if (mCart.getAmount() > 0 && mCart.getProductSalePrice() > 0) {
                            final LoadingView loadingView = new LoadingView(mContext);
                            AsyncHttpClient client = new AsyncHttpClient();
                            // Cookies are persisted through the context, so the request carries
                            // any session cookies stored there.
                            client.setCookieStore(new PersistentCookieStore(mContext));
                            RequestParams params = new RequestParams();
                            params.put("cart_uxid", mCart.getUxid());
                            params.put("cart_product_name", mCart.getProductName());
                            params.put("cart_product_sale_price", StringFunc.toDollar(mCart.getProductSalePrice()));
                            params.put("cart_discount_type", mCart.getDiscountType());
                            params.put("cart_discount_value", StringFunc.toDollar(mCart.getDiscountValue()));
                            params.put("cart_amount", StringFunc.toDollar(mCart.getAmount()));
                            params.put("cart_note", mCart.getNote());
                            String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
                            client.post(protocolHost + "shop.example/owner_api_v2/sell/cart_update/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loadingView.show();
                                }

                                @Override
                                public void onSuccess(int status, Header[] h, byte[] r) {
                                    loadingView.hide();
                                    // The response body is decoded with the platform default
                                    // charset before JSON parsing.
                                    String responses = new String(r);
                                    try {
                                        JSONObject jsonObject = new JSONObject(responses);
                                        // The response must contain a transaction and a cart_list
                                        // array. A missing key throws JSONException and leads to
                                        // the toast below.
                                        String transactionJson = jsonObject.getString("transaction");
                                        Transaction transaction = new Transaction(transactionJson);
                                        String cartListJson = jsonObject.getString("cart_list");
                                        JSONArray jsonArray = new JSONArray(cartListJson);
                                        LinkedList<Cart> carts = new LinkedList<>();
                                        // An empty cart_list still reaches the callback, as an
                                        // empty list.
                                        if (jsonArray.length() > 0) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                String cartJson = jsonArray.getString(i);
                                                carts.add(new Cart(cartJson));
                                            }
                                        }
                                        // The callback runs before the dialog is dismissed and
                                        // receives the server's full cart list, not only the
                                        // edited line.
                                        onEdit.onResponse(transaction, carts);
                                        dialog.dismiss();
                                    } catch (JSONException e) {
                                        // On a malformed response the loading view is already
                                        // hidden and the dialog stays open, so the user can retry
                                        // the save.
                                        Toast.makeText(mContext, "Respon server tidak valid, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(int status, Header[] headers, byte[] r, Throwable e) {
                                    // A failed request only hides the loading view. The dialog
                                    // stays open and no message is shown.
                                    loadingView.hide();
                                }
                            });
                        }
                    }
                });
                // Closing discards the on-screen edits. The flags keep their last values for a
                // later open on this object.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Starts with the amount selected. When focus lands there, the amount focus
                // listener sets the flags for amount editing.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };
        // Dialog title, the save and close buttons, and the layout whose views onBuildDone looks
        // up.
        builder.title("Edit Belanja")
                .positiveAction("SIMPAN")
                .neutralAction("TUTUP")
                .contentView(R.layout.sika_frm_sell_cart_edit_form);
        builder.build(mContext).show();
    }

    /**
     * Called once per successful save with the parsed transaction and the rebuilt cart list.
     */
    public interface OnEdit {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

}
