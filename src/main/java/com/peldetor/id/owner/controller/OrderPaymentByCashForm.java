/*
 * Shows a dialog that completes an order paid in full by cash. It displays the order total and
 * lets the user keep the login's default cashbox or pick another through CashboxPickModal. On save
 * it posts the order uxid and cashbox name to the order_complete endpoint. A reply with status OK
 * is parsed into a fresh Order plus item and bank lists, handed to OnUpdate, and closes the
 * dialog. The onProcess flag is shared by the save listener and both response callbacks, so only
 * one request runs at a time.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Bank;
import com.peldetor.id.owner.model.Cashbox;
import com.peldetor.id.owner.model.Item;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Order;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.Button;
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

//OrderPaymentByCash
public class OrderPaymentByCashForm {
	Context mContext;
	Order mOrder = new Order();
	LinkedList<Item> mItemList = new LinkedList<>();
	LinkedList<Bank> mBankList = new LinkedList<>();
	AppPreferences appPreferences;
	LoginDetail loginDetail;
	Loading loading;
	/**
	 * Set before a request is posted and cleared in both onSuccess and onFailure, so repeated taps
	 * on save while a request is pending are ignored.
	 */
	boolean onProcess = false;

	/**
	 * Both start empty. open overwrites the name with the login's default cashbox, and a pick from
	 * CashboxPickModal overwrites both fields.
	 */
	String mCashboxUxid = "";
	String mCashboxName = "";

	public OrderPaymentByCashForm(Context context) {
		mContext = context;
		loading = new Loading(mContext);
		appPreferences = new AppPreferences(mContext);
		// The login detail is read once per instance from the stored login_detail string; an
		// absent key passes an empty string to LoginDetail.
		loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
	}

	/**
	 * Each call resets the cashbox name to the login default, so a cashbox picked in an earlier
	 * dialog from the same instance does not carry over.
	 */
	public void open(Order order, final OnUpdate onUpdate) {
		mCashboxName = loginDetail.getCashboxDefault();
		mOrder = order;
		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
			@Override
			protected void onBuildDone(final Dialog dialog) {
				dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

				TextView txtOrderTotal = (TextView) dialog.findViewById(R.id.txtOrderTotal);
				txtOrderTotal.setText(StringFunc.toDollar(mOrder.getTotal()));

				final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
				// With no default cashbox the button keeps the text from the layout.
				if(!TextUtils.isEmpty(mCashboxName))
					buttonCashbox.setText(mCashboxName);
				buttonCashbox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						new CashboxPickModal(mContext).open(new CashboxPickModal.OnPick(){
							@Override
							public void onClick(Cashbox cashbox){
								// Updates the label and the fields the save listener reads, so the
								// picked cashbox is the one that gets posted.
								buttonCashbox.setText(cashbox.getName());
								mCashboxUxid = cashbox.getUxid();
								mCashboxName = cashbox.getName();
							}
							@Override
							public void onCancel(){

							}
						});
					}
				});

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//Insert to Server

						if(TextUtils.isEmpty(mCashboxName)){
							// No request is sent without a cashbox name, and the dialog stays
							// open.
							Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();
							return;
						}

						// Checked after validation, so a missing cashbox is still reported while a
						// request is in flight.
						if(onProcess)
							return;
						onProcess = true;

						AsyncHttpClient client = new AsyncHttpClient();
						// Requests carry the cookies stored on the device by earlier requests.
						client.setCookieStore(new PersistentCookieStore(mContext));

						RequestParams requestParams = new RequestParams();
						requestParams.put("order_uxid", mOrder.getUxid());
						// The server receives the cashbox by its name.
						requestParams.put("cashbox_name", mCashboxName);

						String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/order/order_complete/";
						client.post(url, requestParams, new AsyncHttpResponseHandler() {
							@Override
							public void onStart() {
								loading.show();
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
								// Flag and spinner are reset before parsing, so a parse failure
								// below still allows another attempt.
								onProcess = false;
								loading.hide();

								String response = new String(bytes);
								try {
									JSONObject jsonObject = new JSONObject(response);

									// message is optional. When it is absent, its JSONException is
									// swallowed and parsing continues.
									try{
										String message = jsonObject.getString("message");
										Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
									} catch(JSONException e){
									}

									// A missing status throws and is reported by the outer catch.
									// Any status other than OK leaves the dialog open and the
									// form's state unchanged.
									String status = jsonObject.getString("status");
									if (status.equals("OK")) {
										String order = jsonObject.getString("order_info");
										// Keys are read in the order order_info, item_list,
										// bank_list. If a later key is missing, mOrder has already
										// been replaced, but onUpdate is not called and the dialog
										// stays open.
										mOrder = new Order(order);

										String itemList = jsonObject.getString("item_list");
										mItemList = new LinkedList<>();
										JSONArray jsonArray = new JSONArray(itemList);
										// Each element is read as a string and parsed by Item; an
										// empty array gives an empty list.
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

										// The caller receives newly built objects, not the Order
										// passed to open.
										onUpdate.onResponse(mOrder, mItemList, mBankList);

										dialog.dismiss();
									}
								} catch (JSONException e) {
									Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
								// Network or HTTP errors only reset the flag and spinner; the
								// dialog stays open with no message.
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
			}
		};

		// The layout must contain txtOrderTotal and buttonCashbox, which onBuildDone looks up by
		// id.
		builder.positiveAction("SIMPAN")
				.neutralAction("BATAL")
				.contentView(R.layout.sika_frm_order_payment_by_cash_form);
		builder.build(mContext).show();
	}

	/**
	 * Receives the server's updated order, items and banks after a save that returns OK.
	 */
	public interface OnUpdate {
		void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
	}
}
