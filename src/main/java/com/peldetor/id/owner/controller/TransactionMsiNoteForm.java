/*
 * Shows a dialog for editing a transaction's note, posts the note to the server, and returns the
 * server's updated transaction and cart list through OnNote. edit() keeps the given Transaction,
 * and the build callback fills the note field and wires the buttons. Saving writes the trimmed
 * note into that same object before the request, so it keeps the new text even if the request
 * fails. Only a reply that parses closes the dialog and calls back; errors leave it open without a
 * message.
 */
package com.peldetor.id.owner.controller;

import android.app.ActionBar;
import android.content.Context;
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

public class TransactionMsiNoteForm {

	Context mContext;

	AppPreferences appPreferences;

	/**
	 * Refers to the object given to edit(), not a copy.
	 */
	Transaction mTransaction = new Transaction();

	public interface OnNote {

		void onResponse (Transaction transaction, LinkedList<Cart> cartList);

	}

	public TransactionMsiNoteForm(Context context) {
		this.mContext = context;
		appPreferences = new AppPreferences(mContext);
	}

	public void edit(Transaction transaction, final OnNote onNote) {

		mTransaction  = transaction;

		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

			@Override
			protected void onBuildDone(final Dialog dialog) {

				dialog.layoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

				final EditText edtTransactionNote = (EditText) dialog.findViewById(R.id.edtTransactionNote);
				edtTransactionNote.setText(mTransaction.getNote());

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// There is no emptiness check: a blank field clears the note and is sent
						// as an empty string.
						mTransaction.setNote(edtTransactionNote.getText().toString().trim());

						final LoadingView loadingView = new LoadingView(mContext);

						AsyncHttpClient client = new AsyncHttpClient();
						client.setCookieStore(new PersistentCookieStore(mContext));
						RequestParams params = new RequestParams();

						// The note is the only parameter; no transaction id is included.
						params.put("transaction_note", mTransaction.getNote());

						client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/msi/transaction_note_update/", params, new AsyncHttpResponseHandler() {

							@Override
							public void onStart() {
								// called before request is started
								loadingView.show();

							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// Hidden before parsing, so the loading view is gone whether
								// parsing succeeds or fails.
								loadingView.hide();
								// if returned data as an String
								String responseString = new String(responseBody);
								try {

									JSONObject jsonObject          = new JSONObject(responseString);

									// Both keys must be present; otherwise the JSONException is
									// swallowed, and neither the callback nor dismiss runs.
									String strTransaction          = jsonObject.getString("transaction");
									Transaction transaction        = new Transaction(strTransaction);

									String strCartList             = jsonObject.getString("cart_list");
									JSONArray jsonCartArray        = new JSONArray(strCartList);
									LinkedList<Cart> cartList      = new LinkedList<Cart>();

									// An empty array produces an empty list rather than null.
									if (jsonCartArray.length() > 0) {
										for (int i = 0; i < jsonCartArray.length(); i++) {

											String strCart = jsonCartArray.getString(i);
											Cart cart      = new Cart(strCart);

											cartList.add(cart);

										}

									}

									// The callback gets the parsed server transaction, not
									// mTransaction, and runs before the dialog closes.
									onNote.onResponse(transaction, cartList);
									dialog.dismiss();

								} catch (JSONException e) {}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								// A request failure only hides the loading view; the note already
								// written to mTransaction stays.
								loadingView.hide();
							}

						});

					}
				});

				// Cancel sends nothing and leaves the note as it was.
				dialog.neutralActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				// All note text is selected on focus, so typing replaces the whole note.
				edtTransactionNote.setSelectAllOnFocus(true);
				edtTransactionNote.requestFocus();

			}

		};

		builder.title("Edit Catatan Mutasi").positiveAction("SIMPAN").neutralAction("BATAL")
				.contentView(R.layout.sika_frm_transaction_note_form);

		builder.build(mContext).show();

	}

}
