/*
 * Shows a dialog that edits a purchase transaction's shipping description and cost, posts both to
 * the server, and returns the server's updated transaction and cart list through OnShipping.
 * edit() keeps the given Transaction, and the dialog's build callback fills the fields from it and
 * wires the buttons. On save, the field values are written into that same object before the
 * request starts. Only a reply that parses as JSON closes the dialog and reaches the callback. A
 * failed request or an unparsable body just hides the loading view and leaves the dialog open.
 */
package com.peldetor.id.owner.controller;

import android.app.ActionBar;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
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

public class TransactionBuyShippingCostForm {

	Context mContext;

	AppPreferences appPreferences;

	/**
	 * Holds the object passed to edit(), not a copy, so the setters in the save handler change the
	 * caller's Transaction.
	 */
	Transaction mTransaction = new Transaction();

	public interface OnShipping {

		/**
		 * Receives the transaction and carts rebuilt from the server reply, not the locally edited
		 * mTransaction.
		 */
		void onResponse (Transaction transaction, LinkedList<Cart> cartList);

	}

	public TransactionBuyShippingCostForm(Context context) {
		this.mContext = context;
		appPreferences = new AppPreferences(mContext);
	}

	public void edit(Transaction transaction, final OnShipping onShipping) {

		mTransaction  = transaction;

		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

			@Override
			protected void onBuildDone(final Dialog dialog) {

				dialog.layoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

				final EditText edtTransactionShippingDetail = (EditText) dialog.findViewById(R.id.edtTransactionShippingDetail);
				// An empty or null detail is replaced with the default label and written back into
				// the transaction, so saving without typing sends that label.
				if (TextUtils.isEmpty(mTransaction.getShippingDetail())) mTransaction.setShippingDetail("Biaya Pengiriman");
				edtTransactionShippingDetail.setText(mTransaction.getShippingDetail());

				final EditText edtTransactionWeight = (EditText) dialog.findViewById(R.id.edtTransactionWeight);
				edtTransactionWeight.setText(StringFunc.toDollar(mTransaction.getWeight()));
				// Weight is display-only here; it is never read back or sent.
				edtTransactionWeight.setEnabled(false);

				final EditText edtTransactionShippingCost = (EditText) dialog.findViewById(R.id.edtTransactionShippingCost);

				// Cost starts as the text "0" and is formatted from the model only when positive,
				// so a zero or negative stored cost shows as 0.
				String txtCost = "0";
				if (mTransaction.getShippingCost() > 0.0)
					txtCost = StringFunc.toDollar(mTransaction.getShippingCost());

				// The watcher is attached before setText, so the initial value passes through the
				// same watcher as typed input.
				edtTransactionShippingCost.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionShippingCost));
				edtTransactionShippingCost.setText(StringFunc.toDollar(txtCost));

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Both values are stored in the caller's Transaction before the request is
						// sent, so they stay there even if the request fails or the reply can't be
						// parsed.
						mTransaction.setShippingDetail(edtTransactionShippingDetail.getText().toString().trim());
						mTransaction.setShippingCost(StringFunc.dollarToDouble(edtTransactionShippingCost.getText().toString().trim()));

						final LoadingView loadingView = new LoadingView(mContext);

						AsyncHttpClient client = new AsyncHttpClient();
						client.setCookieStore(new PersistentCookieStore(mContext));
						RequestParams params = new RequestParams();

						params.put("shipping_detail", mTransaction.getShippingDetail());
						params.put("shipping_cost", StringFunc.toDollar(mTransaction.getShippingCost()));

						client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/buy/shipping_cost_update/", params, new AsyncHttpResponseHandler() {

							@Override
							public void onStart() {
								// called before request is started
								loadingView.show();

							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// The loading view is hidden before parsing, so it also disappears
								// when parsing fails.
								loadingView.hide();
								// if returned data as an String
								String responseString = new String(responseBody);
								try {

									JSONObject jsonObject          = new JSONObject(responseString);

									// Both "transaction" and "cart_list" are required; getString
									// throws JSONException if either is missing, which skips the
									// callback and the dismissal.
									String strTransaction          = jsonObject.getString("transaction");
									Transaction transaction        = new Transaction(strTransaction);

									String strCartList             = jsonObject.getString("cart_list");
									JSONArray jsonCartArray        = new JSONArray(strCartList);
									LinkedList<Cart> cartList      = new LinkedList<Cart>();

									// An empty cart_list yields an empty list, not null, so the
									// callback always gets a list.
									if (jsonCartArray.length() > 0) {
										for (int i = 0; i < jsonCartArray.length(); i++) {

											String strCart = jsonCartArray.getString(i);
											Cart cart      = new Cart(strCart);

											cartList.add(cart);

										}

									}

									// The callback runs before dismiss and only after every cart
									// parsed; a JSONException is swallowed, and the dialog stays
									// open with no message.
									onShipping.onResponse(transaction, cartList);
									dialog.dismiss();

								} catch (JSONException e) {}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								// On an HTTP or network failure only the loading view is hidden;
								// the dialog stays open so the user can retry or cancel.
								loadingView.hide();
							}

						});

					}
				});

				// Cancel closes the dialog without a request, but any default detail set while
				// building stays in the transaction.
				dialog.neutralActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// Focus goes to the cost field with its text selected, so typing replaces the
				// value.
				edtTransactionShippingCost.setSelectAllOnFocus(true);
				edtTransactionShippingCost.requestFocus();

			}

		};

		builder.title("Biaya Pengiriman").positiveAction("SIMPAN").neutralAction("BATAL")
				.contentView(R.layout.sika_frm_transaction_shipping_cost_form);

		builder.build(mContext).show();

	}

}
