/*
 * Shows a contact list of one kind, paged as the user scrolls and searched as the user types, with
 * add, edit, delete, purchase and sales actions for each contact. The kind string names the server
 * module, the endpoint prefix and the prefix of the JSON keys. The phone key names the phone
 * field, and the sheet resource chooses which actions a tap offers. contactList is the one loader:
 * offset 0 replaces the rows and a larger offset adds to them. Each reply's records are rewritten
 * into customer_* keys, so one Customer model and adapter serve every kind. Adds and edits reload
 * from the first page through contactLoad.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.StafSalesMonthActivity;
import com.peldetor.id.owner.adapter.CustomerRecyclerAdapter;
import com.peldetor.id.owner.controller.ContactForm;
import com.peldetor.id.owner.controller.SellProductByCustomerForm;
import com.peldetor.id.owner.model.Customer;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the outlet's customers (name and phone), paged on scroll and searched as the user types; the menu adds one,
 * a tap offers the customer's product purchases, edit and delete. The supplier, staff and member lists are the same
 * screen on their own module (see their subclasses); every kind's row is shown as a Customer.
 */
public class FragmentCustomer extends Fragment {

    Context mContext;
    ProgressView progressView;
    CustomerRecyclerAdapter customerRecyclerAdapter;
    /**
     * The trimmed text of the search box; an empty value selects the list endpoint instead of the
     * search endpoint.
     */
    String searchText = "";
    /** The module and key prefix, the title, the key of the phone number and the tap's bottom sheet. */
    final String mKind, mTitle, mPhoneKey;
    /**
     * All four are final and set once by the constructor.
     */
    final int mSheet;

    public FragmentCustomer() {
        // The default is the customer module, the customer_phone key and the customer sheet.
        this("customer", "Customer", "customer_phone", R.menu.sika_sheet_customer);
    }

    /**
     * Package-private, so only code in this package can choose another kind.
     */
    FragmentCustomer(String kind, String title, String phoneKey, int sheet) {
        mKind = kind;
        mTitle = title;
        mPhoneKey = phoneKey;
        mSheet = sheet;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Without this call, the menu callbacks below are not called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Of this menu's items, only menu_add is handled.
        inflater.inflate(R.menu.sika_menu_fragment_cashbox, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null contact asks the form for a new record; contactLoad is handed to it as the
        // callback.
        if (item.getItemId() == R.id.menu_add) new ContactForm(mContext, mKind, mPhoneKey).open(null, this::contactLoad);
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        new AppMessageSender(mContext).setActionBarTitle(mTitle);

        View view = inflater.inflate(R.layout.sika_f_fragment_contact, container, false);
        progressView = view.findViewById(R.id.progressView);

        EditText edtSearch = view.findViewById(R.id.edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only stores the text; afterTextChanged then reloads from offset 0.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable s) {
                contactLoad();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        // page and totalItemsCount are not used; the offset comes from the adapter's row count
        // when the listener fires.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Example: with 20 rows shown, the next request posts last_count 20.
                contactList(customerRecyclerAdapter.getCount());
            }
        });
        customerRecyclerAdapter = new CustomerRecyclerAdapter(mContext, new ArrayList<Customer>());
        recyclerView.setAdapter(customerRecyclerAdapter);
        customerRecyclerAdapter.setOnItemClickListener(new CustomerRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Customer customer) {
                option(customer);
            }
        });

        // Loads the first page with an empty search, which uses the list endpoint.
        contactLoad();
        return view;
    }

    void contactLoad() {
        // Offset 0 means the reply replaces the current rows.
        contactList(0);
    }

    /**
     * Posts <kind>_list, or <kind>_search while the box holds text, for the page from lastCount on; the first page
     * replaces the rows. An answer for a text no longer in the box is dropped.
     */
    private void contactList(final int lastCount) {
        // A snapshot of the search text, compared with the box when the reply arrives.
        final String search = searchText;
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);
        // search is always posted, even when empty and the list endpoint is used.
        params.put("search", search);
        // Example: with the default kind, "an" in the box posts to customer/customer_search/,
        // while an empty box posts to customer/customer_list/.
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/"
                + mKind + "/" + mKind + (search.isEmpty() ? "_list/" : "_search/"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // The spinner is hidden before the stale check, so it also hides when the reply is
                // dropped.
                progressView.setVisibility(View.GONE);
                // A reply for a text no longer in the box leaves the rows untouched.
                if (!search.equals(searchText)) return;
                try {
                    // The array key is prefixed by kind too, for example customer_list.
                    JSONArray list = new JSONArray(new JSONObject(new String(bytes)).getString(mKind + "_list"));
                    // The rows are cleared only after the array has parsed, so a malformed first
                    // page keeps the earlier rows.
                    if (lastCount == 0) customerRecyclerAdapter.clear();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.getJSONObject(i);
                        // optString gives "" for a missing field, so a record without a phone
                        // becomes a row with an empty phone rather than an error.
                        Customer customer = new Customer(new JSONObject().put("customer_uxid", o.optString(mKind + "_uxid"))
                                .put("customer_realname", o.optString(mKind + "_realname")).put("customer_phone", o.optString(mPhoneKey)).toString());
                        // Rows are matched by uxid, so a record returned on two pages updates its
                        // row instead of being added twice.
                        if (customerRecyclerAdapter.exists(customer.getUxid())) customerRecyclerAdapter.update(customer);
                        else customerRecyclerAdapter.add(customer);
                    }
                } catch (JSONException e) {
                    // A parse error shows a toast; rows already added from this reply stay.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // A failed request only hides the spinner, with no message.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private void option(final Customer contact) {
        new BottomSheet.Builder(getActivity())
                .title(contact.getRealname())
                .sheet(mSheet)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The month and year purchase views use the current date from the TimeFunc
                        // calls with no arguments.
                        if (which == R.id.purchase_month) new SellProductByCustomerForm(mContext).open(contact.getUxid(), TimeFunc.getMonth(), TimeFunc.getYear());
                        else if (which == R.id.purchase_year) new SellProductByCustomerForm(mContext).open(contact.getUxid(), TimeFunc.getYear());
                        else if (which == R.id.purchase_all) new SellProductByCustomerForm(mContext).open(contact.getUxid());
                        else if (which == R.id.sales_month) stafSales(contact);
                        else if (which == R.id.edit) new ContactForm(mContext, mKind, mPhoneKey).open(contact, FragmentCustomer.this::contactLoad);
                        else if (which == R.id.delete) delete(contact);
                    }
                })
                .show();
    }

    private void stafSales(Customer staf) {
        // The contact's uxid and name go to the sales activity as one JSON string under staf_info.
        Intent intent = new Intent(mContext, StafSalesMonthActivity.class);
        try {
            // If building the JSON fails, the activity still starts, without the extra.
            intent.putExtra("staf_info", new JSONObject().put("staf_uxid", staf.getUxid()).put("staf_realname", staf.getRealname()).toString());
        } catch (JSONException e) {
        }
        startActivity(intent);
    }

    private void delete(final Customer contact) {
        // The delete is sent only after "YA" is chosen.
        new Confirm(mContext).open("YA", "TIDAK", "Apakah Anda yakin menghapus " + contact.getRealname() + " ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                asyncHttpClient.setCookieStore(new PersistentCookieStore(mContext));
                RequestParams params = new RequestParams();
                // The id parameter is prefixed by kind, for example customer_uxid, in the same way
                // as the endpoint.
                params.put(mKind + "_uxid", contact.getUxid());
                asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/"
                        + mKind + "/" + mKind + "_delete/", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        try {
                            JSONObject result = new JSONObject(new String(bytes));
                            // The server's message is shown whatever the status.
                            Toast.makeText(mContext, result.optString("message"), Toast.LENGTH_LONG).show();
                            // Only status "OK" removes the row; any other status leaves the list
                            // unchanged.
                            if (result.getString("status").equals("OK")) customerRecyclerAdapter.delete(contact.getUxid());
                        } catch (JSONException e) {
                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                    }

                    // A failed delete is ignored, and no spinner is shown for this request.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                    }
                });
            }

            @Override
            public void onNo() {
            }
        });
    }
}
