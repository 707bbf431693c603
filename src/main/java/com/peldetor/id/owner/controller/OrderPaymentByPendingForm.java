/*
 * Shows a dialog that completes an order on credit with a down payment. It shows the order total
 * and a cash amount field, prefilled with the order's current cash pay, plus a cashbox choice that
 * defaults to the login's cashbox. On save it checks that a cashbox is set and that the amount is
 * strictly below the total. It then posts order uxid, cashbox name and amount to the
 * order_complete_credit endpoint. A reply with status OK is parsed into a fresh Order, item list
 * and bank list, passed to OnUpdate, and the dialog closes. The onProcess flag, cleared by both
 * response callbacks, blocks a second request while one is pending.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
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
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.Button;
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

//OrderPaymentByPending
public class OrderPaymentByPendingForm {
	Context mContext;
	Order mOrder = new Order();
	LinkedList<Item> mItemList = new LinkedList<>();
	LinkedList<Bank> mBankList = new LinkedList<>();
	AppPreferences appPreferences;
	LoginDetail loginDetail;
	Loading loading;
	/**
	 * True from posting until onSuccess or onFailure runs; the save listener returns early while
	 * it is set.
	 */
	boolean onProcess = false;

	String mCashboxUxid = "";
	/**
	 * Empty until open copies in the login's default cashbox name, or a pick from CashboxPickModal
	 * replaces it.
	 */
	String mCashboxName = "";

	public OrderPaymentByPendingForm(Context context) {
		mContext = context;
		loading = new Loading(mContext);
		appPreferences = new AppPreferences(mContext);
		// Login detail is parsed once per instance from the stored login_detail string, or from an
		// empty string when the key is absent.
		loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
	}

	public void open(Order order, final OnUpdate onUpdate) {
		// Reset on every call, so a cashbox chosen in a previous dialog from this instance is not
		// reused.
		mCashboxName = loginDetail.getCashboxDefault();
		mOrder = order;
		Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
			@Override
			protected void onBuildDone(final Dialog dialog) {
				dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

				TextView txtOrderTotal = (TextView) dialog.findViewById(R.id.txtOrderTotal);
				txtOrderTotal.setText(StringFunc.toDollar(mOrder.getTotal()));

				final EditText edtOrderCashPay = (EditText) dialog.findViewById(R.id.edtOrderCashPay);
				// The watcher is attached before setText, so the prefilled amount also passes
				// through it.
				edtOrderCashPay.addTextChangedListener(new NumberUSDTextWatcher(edtOrderCashPay));
				edtOrderCashPay.setText(StringFunc.toDollar(mOrder.getCashPay()));

				// Clearing empties the field and returns focus so a new amount can be typed at
				// once.
				ImageButton buttonClear = (ImageButton) dialog.findViewById(R.id.buttonClear);
				buttonClear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						edtOrderCashPay.setText("");
						edtOrderCashPay.requestFocus();
					}
				});

				final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
				// Without a default cashbox the button keeps its layout text.
				if(!TextUtils.isEmpty(mCashboxName))
					buttonCashbox.setText(mCashboxName);
				buttonCashbox.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						new CashboxPickModal(mContext).open(new CashboxPickModal.OnPick(){
							@Override
							public void onClick(Cashbox cashbox){
								// Label and fields change together; the save listener posts
								// mCashboxName.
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

				// Enter and numpad Enter both trigger save, but only on ACTION_DOWN, so one key
				// press submits once. Every other key returns false and is handled normally.
				edtOrderCashPay.setOnKeyListener(new View.OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							dialog.positiveActionPerformClick();
							return true;
						} else if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
							dialog.positiveActionPerformClick();
							return true;
						}
						return false;
					}
				});

				dialog.positiveActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//Insert to Server

						if(TextUtils.isEmpty(mCashboxName)){
							// Without a cashbox name nothing is sent and the dialog stays open.
							Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();
							return;
						}

						// The formatted text is turned back into a number before it is compared
						// with the total.
						double cash_pay = StringFunc.dollarToDouble(edtOrderCashPay.getText().toString().trim());
						// The amount must be strictly below the total. With a total of 100.00, an
						// entry of 40.00 is posted, while 100.00 or more only shows a toast and
						// sends nothing.
						if(cash_pay < mOrder.getTotal()) {

							// Checked only after both validations, so validation toasts still
							// appear while a request is pending.
							if(onProcess)
								return;
							onProcess = true;

							AsyncHttpClient client = new AsyncHttpClient();
							client.setCookieStore(new PersistentCookieStore(mContext));

							RequestParams requestParams = new RequestParams();
							requestParams.put("order_uxid", mOrder.getUxid());
							requestParams.put("cashbox_name", mCashboxName);
							// The amount is sent as the parsed double, not as the displayed text.
							requestParams.put("cash_pay", Double.valueOf(cash_pay));

							String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/order/order_complete_credit/";
							client.post(url, requestParams, new AsyncHttpResponseHandler() {
								@Override
								public void onStart() {
									loading.show();
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
									// Reset before parsing, so a malformed reply still lets the
									// user save again.
									onProcess = false;
									loading.hide();

									String response = new String(bytes);
									try {
										JSONObject jsonObject = new JSONObject(response);

										// message is optional; its absence is ignored.
										try{
											String message = jsonObject.getString("message");
											Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
										} catch(JSONException e){
										}

										// A missing status goes to the outer catch. A status other
										// than OK keeps the dialog open without changing state.
										String status = jsonObject.getString("status");
										if (status.equals("OK")) {
											String order = jsonObject.getString("order_info");
											// order_info, item_list and bank_list are read in that
											// order. If a later key fails, mOrder is already
											// replaced, but onUpdate is not called and the dialog
											// stays open.
											mOrder = new Order(order);

											String itemList = jsonObject.getString("item_list");
											mItemList = new LinkedList<>();
											JSONArray jsonArray = new JSONArray(itemList);
											// Elements are parsed one by one from their string
											// form; an empty array leaves an empty list.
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

											// The caller receives newly built objects rather than
											// the order passed to open.
											onUpdate.onResponse(mOrder, mItemList, mBankList);
											dialog.dismiss();
										}
									} catch (JSONException e) {
										Toast.makeText(mContext, "Respon server tidak valid, silahkan coba lagi", Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
									// A failed request only resets the flag and spinner; no
									// message is shown and the dialog stays open.
									onProcess = false;
									loading.hide();
								}
							});

						} else
							Toast.makeText(mContext, "Uang muka harus kurang dari total transaksi", Toast.LENGTH_LONG).show();
					}
				});
				dialog.neutralActionClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						//Cancel
						dialog.dismiss();
					}
				});

				// Focus with select-all lets typing replace the prefilled amount directly.
				edtOrderCashPay.setSelectAllOnFocus(true);
				edtOrderCashPay.requestFocus();
			}
		};

		// The layout must provide txtOrderTotal, edtOrderCashPay, buttonClear and buttonCashbox
		// for the lookups in onBuildDone.
		builder.positiveAction("SIMPAN")
				.neutralAction("BATAL")
				.contentView(R.layout.sika_frm_order_payment_by_pending_form);
		builder.build(mContext).show();
	}

	/**
	 * Called with the server's updated order, items and banks once a down payment is accepted.
	 */
	public interface OnUpdate {
		void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
	}
}
