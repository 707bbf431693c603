/*
 * Shows a dialog for a purchase transaction's tax percentage, posts it to the server, and returns
 * the server's updated transaction and cart list through OnTax. open() keeps the given
 * Transaction, and the build callback fills the percent field and wires the buttons. Saving writes
 * the entered value both to the transaction and to the stored default in AppPreferences before the
 * request is sent. A parsable reply closes the dialog. A parse error shows a toast, and a request
 * failure only hides the loading view; in both cases the dialog stays open.
 */
package com.peldetor.id.owner.controller;

import android.app.ActionBar;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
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

public class TransactionBuyTaxForm {

	Context mContext;

	/**
	 * Reads and writes the "transaction_tax_default" preference, which fills the field when the
	 * transaction has no tax yet.
	 */
	AppPreferences appPreferences;

	/**
	 * Refers to the object passed to open(), so setTaxPercent in the save handler changes the
	 * caller's Transaction.
	 */
	Transaction mTransaction = new Transaction();

	public interface OnTax {

		void onResponse (Transaction transaction, LinkedList<Cart> cartList);

	}

	public TransactionBuyTaxForm(Context context) {
		this.mContext = context;
		appPreferences = new AppPreferences(mContext);
	}

	public void open(Transaction transaction, final OnTax onTax) {

		mTransaction  = transaction;

		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

			@Override
			protected void onBuildDone(final Dialog dialog) {

				dialog.layoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

				final EditText edtTransactionTaxPercent = (EditText) dialog.findViewById(R.id.edtTransactionTaxPercent);

				String defaultTax = appPreferences.getString("transaction_tax_default", "10");

				String percent = "";

				// A stored percent above zero is shown; otherwise the last saved default appears,
				// or "10" if none has been saved. For example, a transaction at 0% after the user
				// last saved 11 opens showing 11.
				if (mTransaction.getTaxPercent() > 0.0)
					percent = StringFunc.toDollar(mTransaction.getTaxPercent());
				else
					percent = defaultTax;

				edtTransactionTaxPercent.setText(percent);

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						String txtPercent = edtTransactionTaxPercent.getText().toString().trim();

						// The trimmed text becomes the new default before the request, so it is
						// kept even if the server call fails.
						appPreferences.saveString("transaction_tax_default", txtPercent);
						mTransaction.setTaxPercent(StringFunc.dollarToDouble(txtPercent));

						final LoadingView loadingView = new LoadingView(mContext);

						AsyncHttpClient client = new AsyncHttpClient();
						client.setCookieStore(new PersistentCookieStore(mContext));
						RequestParams params = new RequestParams();

						params.put("tax_percent", StringFunc.toDollar(mTransaction.getTaxPercent()));

						client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/buy/tax_update/", params, new AsyncHttpResponseHandler() {

							@Override
							public void onStart() {
								// called before request is started
								loadingView.show();

							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// Hidden before parsing, so the loading view is gone whether or
								// not the body parses.
								loadingView.hide();
								// if returned data as an String
								String responseString = new String(responseBody);
								try {

									JSONObject jsonObject          = new JSONObject(responseString);

									// A missing "transaction" or "cart_list" key throws
									// JSONException and ends in the toast branch.
									String strTransaction          = jsonObject.getString("transaction");
									Transaction transaction        = new Transaction(strTransaction);

									String strCartList             = jsonObject.getString("cart_list");
									JSONArray jsonCartArray        = new JSONArray(strCartList);
									LinkedList<Cart> cartList      = new LinkedList<Cart>();

									// An empty cart_list gives an empty list, which is still
									// passed to onTax.
									if (jsonCartArray.length() > 0) {
										for (int i = 0; i < jsonCartArray.length(); i++) {

											String strCart = jsonCartArray.getString(i);
											Cart cart      = new Cart(strCart);

											cartList.add(cart);

										}

									}

									// Reached only when the response parses. A JSONException
									// shows a message and the dialog stays open.
									onTax.onResponse(transaction, cartList);
									dialog.dismiss();

								} catch (JSONException e) {
									Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								// Network or HTTP errors show nothing; the dialog stays open with
								// the entered value, and the default saved above has already
								// changed.
								loadingView.hide();
							}

						});

					}
				});

				// Cancel closes without a request and leaves the saved default untouched.
				dialog.neutralActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				edtTransactionTaxPercent.setSelectAllOnFocus(true);
				edtTransactionTaxPercent.requestFocus();

			}

		};

		builder.title("Pajak Transaksi").positiveAction("SIMPAN").neutralAction("BATAL")
				.contentView(R.layout.sika_frm_transaction_tax_form);

		builder.build(mContext).show();

	}

}
