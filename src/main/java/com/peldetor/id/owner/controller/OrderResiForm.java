/*
 * Shows a dialog for editing an order's shipping code. The field is prefilled from the order. Save
 * posts the order uxid and trimmed code to the order_shipping_code_update endpoint. On status OK
 * the new code is written onto the caller's order, and a fresh Order with item and bank lists is
 * built from the reply, passed to OnUpdate, and the dialog is dismissed. The onProcess flag, set
 * by the save listener and cleared by both response callbacks, allows one request at a time.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Bank;
import com.peldetor.id.owner.model.Item;
import com.peldetor.id.owner.model.Order;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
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

//OrderResiForm
public class OrderResiForm {
	Context mContext;
	Order mOrder = new Order();
	LinkedList<Item> mItemList = new LinkedList<>();
	LinkedList<Bank> mBankList = new LinkedList<>();
	AppPreferences appPreferences;
	Loading loading;
	/**
	 * Set when a request is posted and cleared in onSuccess and onFailure; save taps in between
	 * are ignored.
	 */
	boolean onProcess = false;

	/**
	 * Unlike the payment forms, no login detail is needed here.
	 */
	public OrderResiForm(Context context) {
		mContext = context;
		loading = new Loading(mContext);
		appPreferences = new AppPreferences(mContext);
	}

	public void open(Order order, final OnUpdate onUpdate) {
		mOrder = order;
		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
			@Override
			protected void onBuildDone(final Dialog dialog) {
				dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

				final EditText edtOrderShippingCode = (EditText) dialog.findViewById(R.id.edtOrderShippingCode);
				// The field starts with the order's current shipping code so small edits need no
				// retyping.
				edtOrderShippingCode.setText(mOrder.getShippingCode());

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//Insert to Server

						final String shipping_code = edtOrderShippingCode.getText().toString().trim();
						// mOrder is still the object passed to open; the caller's order takes
						// the new code only once the server replies with status OK.

						if(onProcess)
							return;
						// No check is made on the code itself. An empty field posts an empty
						// shipping code.
						onProcess = true;

						AsyncHttpClient client = new AsyncHttpClient();
						client.setCookieStore(new PersistentCookieStore(mContext));

						RequestParams requestParams = new RequestParams();
						requestParams.put("order_uxid", mOrder.getUxid());
						requestParams.put("order_shipping_code", shipping_code);

						String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/order/order_shipping_code_update/";
						client.post(url, requestParams, new AsyncHttpResponseHandler() {
							@Override
							public void onStart() {
								loading.show();
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
								// Flag and spinner are reset before parsing, so any outcome below
								// allows another save.
								onProcess = false;
								loading.hide();

								String response = new String(bytes);
								try {
									// A reply that is not JSON, or lacks status or a list key, is
									// dropped by the empty catch without a message, and the dialog
									// stays open.
									JSONObject jsonObject = new JSONObject(response);

									// message is optional and skipped when absent.
									try{
										String message = jsonObject.getString("message");
										Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
									} catch(JSONException e){
									}

									// A status other than OK leaves the caller's order and the
									// dialog untouched.
									String status = jsonObject.getString("status");
									if (status.equals("OK")) {
										// Runs before order_info is read, so a reply missing
										// order_info still leaves the caller's order with the new
										// code, though onUpdate is not called.
										mOrder.setShippingCode(shipping_code);
										String order = jsonObject.getString("order_info");
										// From here mOrder is a new object built from the server
										// reply. The caller's object only takes the new shipping
										// code and receives the new one through onUpdate.
										mOrder = new Order(order);

										String itemList = jsonObject.getString("item_list");
										mItemList = new LinkedList<>();
										JSONArray jsonArray = new JSONArray(itemList);
										// Elements are parsed from their string form; an empty
										// array yields an empty list.
										if (jsonArray.length() > 0) {
											for (int i = 0; i < jsonArray.length(); i++) {
												String json = jsonArray.getString(i);
												Item item = new Item(json);
												mItemList.add(item);
											}
										}

										String bankList = jsonObject.getString("bank_list");
										mBankList = new LinkedList<>();
										jsonArray = new JSONArray(bankList);
										if (jsonArray.length() > 0) {
											for (int i = 0; i < jsonArray.length(); i++) {
												String json = jsonArray.getString(i);
												Bank bank = new Bank(json);
												mBankList.add(bank);
											}
										}

										// Called only after all three keys parsed; the dialog is
										// dismissed afterwards.
										onUpdate.onResponse(mOrder, mItemList, mBankList);
										dialog.dismiss();
									}
								} catch (JSONException e) {
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
								// Errors reset the flag and spinner only; nothing is shown and the
								// dialog stays open.
								onProcess = false;
								loading.hide();
							}
						});
					}
				});
				dialog.neutralActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//Cancel
						dialog.dismiss();
					}
				});

				// Focusing with select-all lets typing replace the whole prefilled code.
				edtOrderShippingCode.setSelectAllOnFocus(true);
				edtOrderShippingCode.requestFocus();
			}
		};

		// The layout must contain edtOrderShippingCode, which onBuildDone looks up by id.
		builder.title("Resi Pengiriman")
				.positiveAction("SIMPAN")
				.neutralAction("BATAL")
				.contentView(R.layout.sika_frm_order_resi_form);
		builder.build(mContext).show();
	}

	/**
	 * Receives the server's rebuilt order, items and banks after a shipping code update returns
	 * OK.
	 */
	public interface OnUpdate {
		void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
	}
}
