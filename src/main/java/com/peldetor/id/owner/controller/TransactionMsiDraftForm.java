/*
 * Shows a dialog that saves the current transaction on the server as a named draft, then returns
 * the server's transaction and cart list through OnDraft. open() keeps the given Transaction, and
 * the build callback pre-fills the name and wires Enter, save and cancel. Save does nothing when
 * the trimmed name is empty. Otherwise it posts the name, and only after the reply parses does it
 * mark the kept transaction as DRAFT with the new name, call back and close. Parse errors and
 * request failures leave the dialog open without a message.
 */
package com.peldetor.id.owner.controller;

import android.app.ActionBar;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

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

public class TransactionMsiDraftForm {

	Context mContext;

	AppPreferences appPreferences;

	/**
	 * Refers to the caller's object; it is changed only after a successful, parsable reply.
	 */
	Transaction mTransaction = new Transaction();

	public interface OnDraft {

		void onResponse (Transaction transaction, LinkedList<Cart> cartList);

	}

	public TransactionMsiDraftForm(Context context) {
		this.mContext = context;
		appPreferences = new AppPreferences(mContext);
	}

	public void open(Transaction transaction, final OnDraft onDraft) {

		mTransaction  = transaction;

		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

			@Override
			protected void onBuildDone(final Dialog dialog) {

				dialog.layoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

				final EditText edtTransactionDraftName = (EditText) dialog.findViewById(R.id.edtTransactionDraftName);

				String draftName       = mTransaction.getDraftName();
				// With no draft name yet, the transaction number is offered instead, so a
				// transaction that was never drafted opens showing its number.
				if (TextUtils.isEmpty(draftName)) draftName = mTransaction.getNumber();

				edtTransactionDraftName.setText(draftName);
				// Enter on the main keyboard or the numpad runs the same handler as the save
				// button, so a name can be submitted from the keyboard.
				edtTransactionDraftName.setOnKeyListener(new EditText.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						// If the event is a key-down event on the "enter" button
						if ((event.getAction() == KeyEvent.ACTION_DOWN) &&        (keyCode == KeyEvent.KEYCODE_ENTER)) {

							// Perform action on key press
							dialog.positiveActionPerformClick();
							// Returning true consumes the key-down, so the field does not also
							// process the Enter key.
							return true;
						}

						if ((event.getAction() == KeyEvent.ACTION_DOWN) &&        (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {

							// Perform action on key press
							dialog.positiveActionPerformClick();
							return true;
						}
						// Other keys, and the key-up of Enter, fall through to normal handling.
						return false;
					}
				});

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						final String newDraftName = edtTransactionDraftName.getText().toString().trim();

						// An empty name, including one of spaces only, sends nothing and keeps the
						// dialog open with no message.
						if ( ! TextUtils.isEmpty(newDraftName)) {

							final LoadingView loadingView = new LoadingView(mContext);

							AsyncHttpClient client = new AsyncHttpClient();
							client.setCookieStore(new PersistentCookieStore(mContext));
							RequestParams params = new RequestParams();

							// Only the name is sent; no transaction id is put in the params.
							params.put("draft_name", newDraftName);

							client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/msi/draft_save/", params, new AsyncHttpResponseHandler() {

								@Override
								public void onStart() {
									// called before request is started
									loadingView.show();

								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									// Hidden first, so the loading view goes away even when
									// parsing fails.
									loadingView.hide();
									// if returned data as an String
									String responseString = new String(responseBody);
									try {

										JSONObject jsonObject          = new JSONObject(responseString);

										// A missing "transaction" or "cart_list" throws
										// JSONException, which is swallowed: no local update, no
										// callback, and the dialog stays open.
										String strTransaction          = jsonObject.getString("transaction");
										Transaction transaction        = new Transaction(strTransaction);

										String strCartList             = jsonObject.getString("cart_list");
										JSONArray jsonCartArray        = new JSONArray(strCartList);
										LinkedList<Cart> cartList      = new LinkedList<Cart>();

										if (jsonCartArray.length() > 0) {
											for (int i = 0; i < jsonCartArray.length(); i++) {

												String strCart = jsonCartArray.getString(i);
												Cart cart      = new Cart(strCart);

												cartList.add(cart);

											}

										}

										// These updates go to the caller's original object, while
										// onDraft receives the separate transaction parsed from
										// the reply, so the caller holds both.
										mTransaction.setDraftName(newDraftName);
										mTransaction.setStatus("DRAFT");
										onDraft.onResponse(transaction, cartList);
										dialog.dismiss();

									} catch (JSONException e) {}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
									// Failures only hide the loading view; the local transaction
									// is left unchanged.
									loadingView.hide();
								}

							});

						}

					}
				});

				dialog.neutralActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// The name is selected on focus, so typing replaces the suggested name.
				edtTransactionDraftName.setSelectAllOnFocus(true);
				edtTransactionDraftName.requestFocus();

			}

		};

		builder.title("Simpan Ke Antrian").positiveAction("SIMPAN").neutralAction("BATAL")
				.contentView(R.layout.sika_frm_transaction_draft_form);

		builder.build(mContext).show();

	}

}
