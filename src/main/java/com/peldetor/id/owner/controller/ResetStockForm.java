/*
 * Shows a password dialog and posts the encrypted password to the stock reset endpoint. Pressing
 * RESET or Enter in the password field runs one listener, guarded by the onProcess flag so only
 * one request is in flight. A LoadingView is shown during the request. The server message appears
 * as a toast, and only a status of OK closes the dialog.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.Dfin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetStockForm {

	Context mContext;
	/**
	 * True from the start of the RESET listener until either HTTP callback runs. Taps and Enter
	 * presses in between do nothing.
	 */
	boolean onProcess = false;

	public ResetStockForm(Context ctx) {
		mContext = ctx;
	}

	public void open() {
		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
			@Override
			protected void onBuildDone(final Dialog dialog) {
				dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

				final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);

				// set kode ENTER pada password field
				edtPassword.setOnKeyListener(new View.OnKeyListener() {
					// Only key-down of Enter or numpad Enter clicks RESET and consumes the event,
					// so one press sends at most one request.
					public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
						// event pada waktu menekan tombol
						if ( (keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
							dialog.positiveActionPerformClick();
							return true;
						}
						// tombol ENTER pada numpad
						if ( (keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) ) {
							dialog.positiveActionPerformClick();
							return true;
						}
						return false;
					}
				});

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (onProcess) return;
						// The flag is raised before reading the field, so a second trigger
						// arriving while encryption or sending runs is dropped.
						onProcess = true;
						String password = edtPassword.getText().toString().trim();

						String password_encrypted = password;
						Dfin dfin = new Dfin();
						try {
							// Dfin.encrypt is applied only to a non-empty password. An empty one,
							// or a failed encryption, leaves the trimmed plain text in the
							// parameter.
							password_encrypted = !TextUtils.isEmpty(password) ? dfin.encrypt(password) : password;
						} catch (Exception e) {}

						final LoadingView loadingView = new LoadingView(mContext);

						AsyncHttpClient client = new AsyncHttpClient();
						client.setCookieStore(new PersistentCookieStore(mContext));

						RequestParams params = new RequestParams();
						params.put("password", password_encrypted);
						client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-backend.example/owner_api_v2/otl/otl_app_reset_stock/", params, new AsyncHttpResponseHandler() {
							@Override
							public void onStart() {
								// called before request is started
								loadingView.show();
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								// The flag is cleared first, so even an unparseable reply lets the
								// user press RESET again.
								onProcess = false;
								loadingView.hide();

								String response = new String(responseBody);
								try {
									JSONObject jsonObject = new JSONObject(response);
									try {
										// The server message is displayed regardless of status;
										// its absence is skipped.
										String message_str = jsonObject.getString("message");
										Toast.makeText(mContext, message_str, Toast.LENGTH_LONG).show();
									} catch (JSONException e) {}
									// A status other than OK keeps the dialog open. A missing key
									// or non-JSON body goes to the catch, which reports that the
									// stock reset could not be confirmed.
									String status_str = jsonObject.getString("status");
									if (status_str.equals("OK")) {
										// success
										dialog.dismiss();
									}
								} catch (JSONException e) {
									Toast.makeText(mContext, "Respon server tidak valid, reset stok tidak dapat dipastikan", Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								onProcess = false;
								loadingView.hide();
								// After a failed connection the dialog and its input remain, ready
								// for a retry.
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

				// The password field gets focus with its content selected, so a new entry
				// overwrites the old one.
				edtPassword.setSelectAllOnFocus(true);
				edtPassword.requestFocus();
			}
		};
		builder.title("Reset Stok")
				.positiveAction("RESET")
				.neutralAction("BATAL")
				.contentView(R.layout.sika_frm_reset_stock_form);
		Dialog dialog = builder.build(mContext);
		dialog.show();
	}
}
