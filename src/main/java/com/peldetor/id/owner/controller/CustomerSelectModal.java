/*
 * Shows a full-screen picker dialog that lists customers from the server, lets the user filter
 * them by typed or scanned text, and hands the tapped customer to an OnSelect callback. open
 * builds the views and starts dataLoad. The search box, the keyboard search key and the barcode
 * scanner choose between dataLoad and dataSearch, which fetch a first page and replace the list.
 * Scrolling down calls dataOlder or dataSearchOlder, which add the next page. All four requests
 * fill one adapter, merging rows by uxid, and share searchText, onSearch, searchPending and
 * requestSeq. Through these, only answers to the newest first-page request, and to pages asked for
 * under it, reach the list on success. open must run before any request, since the handlers use
 * the progressView and adapter it creates.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;

import com.peldetor.id.owner.PermissionUtils;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CustomerSelectAdapter;
import com.peldetor.id.owner.model.Customer;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myzxingscan.BarcodeScanner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSelectModal {
    /**
     * Context used to build the dialog, the cookie store, the barcode scanner and the adapter.
     */
    Context mContext;
    AppPreferences appPreferences;
    /**
     * Backing list of the dialog's ListView. It is created in open, so every data method needs
     * open to have run first.
     */
    CustomerSelectAdapter customerSelectAdapter;
    /**
     * Spinner shown by each request's onStart and hidden by a current answer or by any failure;
     * assigned in open.
     */
    ProgressView progressView;
    /**
     * True while a first-page request started from afterTextChanged or searchAgain is running. It
     * is cleared by the current first-page answer or by any first-page failure. The keyboard
     * search key and the scanner start requests without setting it.
     */
    boolean onSearch = false;
    /** Set when the text changes while such a request is in flight; searchAgain then sends it. */
    boolean searchPending = false;
    /**
     * Trimmed text of the search box, kept by onTextChanged. When empty, the plain list endpoint
     * is used; otherwise the search endpoint is used.
     */
    String searchText = "";
    /**
     * Number of the latest first-page load or search. Responses of older ones, and of pages asked
     * for under them, are ignored.
     */
    int requestSeq = 0;

    /**
     * No views exist yet; they are made when open builds the dialog.
     */
    public CustomerSelectModal(Context context) {
        this.mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Builds and shows the dialog. onSelect gets either the tapped customer or a cancel.
     */
    public void open(final OnSelect onSelect) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                final EditText edtSearch = (EditText) dialog.findViewById(R.id.edtSearch);
                // The keyboard search key reruns the query for the current text at once, without
                // the onSearch guard. Any other editor action returns false, so the default
                // handling applies.
                edtSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                            if(TextUtils.isEmpty(searchText)) dataLoad();
                            else dataSearch();

                            return true;
                        }
                        return false;
                    }
                });
                edtSearch.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Only the text is stored here; the request is started in afterTextChanged
                        // once the edit is applied.
                        searchText = s.toString().trim();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // only start a new request when none is running; the flag is reset when it completes
                        if(!onSearch) {
                            // Edits made while this flag is set are held, and searchAgain sends
                            // the latest text once the running request has answered.
                            onSearch = true;
                            // Example: typing "a" then quickly "b" sends a search for "a" and
                            // marks "b" pending. When "a" answers, searchAgain sends one search
                            // for "ab", however many keys were pressed meanwhile. Emptying the box
                            // loads the full list instead.
                            if(!TextUtils.isEmpty(searchText)) dataSearch();
                            else dataLoad();
                        } else {
                            searchPending = true;
                        }
                    }
                });

                ImageButton buttonBarcode = (ImageButton) dialog.findViewById(R.id.buttonBarcode);
                buttonBarcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without camera permission the tap only asks for it, and the user must
                        // tap again to scan.
                        if(!PermissionUtils.isPermissionCamera(mContext)) {
                            PermissionUtils.openPermissionCamera(mContext);
                        } else {
                            BarcodeScanner barcodeScanner = new BarcodeScanner(mContext);
                            barcodeScanner.open("CustomerSelectModal",new BarcodeScanner.OnScan() {
                                @Override
                                public void onComplete(String result) {
                                    // setText below fires the text watcher, which stores the
                                    // trimmed result and may start its own request or mark one
                                    // pending. The direct dataSearch call then takes a newer
                                    // requestSeq, so its answer is the one the list keeps.
                                    searchText = result;
                                    edtSearch.setText(result);
                                    edtSearch.requestFocus();
                                    dataSearch();
                                }
                            });
                        }
                    }
                });

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {
                    }

                    @Override
                    public void onDownScrolling() {
                        // Paging follows the same rule as the first page: empty text pages the
                        // full list, and other text pages the search results.
                        if(TextUtils.isEmpty(searchText)) dataOlder();
                        else dataSearchOlder();
                    }
                });

                // Starts empty; dataLoad at the end of onBuildDone fills it.
                customerSelectAdapter = new CustomerSelectAdapter(mContext, R.layout.sika_a_customer_select_adapter, new LinkedList<Customer>());
                listView.setAdapter(customerSelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Customer customer = customerSelectAdapter.getItem(position);
                        // The callback runs before the dialog closes.
                        onSelect.onClick(customer);
                        dialog.dismiss();
                    }
                });

                // A back key or outside touch cancels the dialog, and the caller hears onCancel
                // without a customer.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onSelect.onCancel();
                    }
                });
                // The TUTUP button also reports a cancel, then closes the dialog itself.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelect.onCancel();
                        dialog.dismiss();
                    }
                });

                edtSearch.requestFocus();
                // Loads the first page of the unfiltered list as soon as the dialog is built.
                dataLoad();
            }
        };
        builder.positiveAction("TUTUP")
                .contentView(R.layout.sika_mdl_customer_select_modal);
        builder.build(mContext).show();
    }

    /**
     * Fetches the first page of the unfiltered list (last_count 0) and replaces the adapter
     * contents with it.
     */
    private void dataLoad() {
        // Taking a new number makes any earlier load or search, and any page asked for under it,
        // drop its answer.
        final int seq = ++requestSeq;
        AsyncHttpClient myClient = new AsyncHttpClient();
        myClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", StringFunc.toStr(0));

        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"owner-portal.example/owner_api_v2/customer/customer_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // A newer first-page request has started since this one, and its answer wins. This
                // answer is dropped without touching onSearch or the spinner.
                if (seq != requestSeq) return;
                onSearch = false;
                // Called before parsing, so a held search is sent right away; its answer later
                // replaces the rows added below.
                searchAgain();
                // Clearing waits for a parsed list, so the old rows stay visible during the request
                // and after a failure. If a row then fails to parse, the list holds only the rows
                // read before the error.
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // customer_list is read as text and parsed again as an array. A missing key or
                    // bad JSON ends in the empty catch.
                    String json = jsonObject.getString("customer_list");

                    JSONArray jsonArray = new JSONArray(json);
                    customerSelectAdapter.clear();
                    if (jsonArray.length() > 0) {
                        for (int num=0; num<jsonArray.length(); num++) {
                            // Each element is passed to Customer as text.
                            String customerString = jsonArray.getString(num);
                            Customer customer = new Customer(customerString);

                            // Rows are keyed by uxid. A customer already listed is updated in
                            // place instead of being added twice, which also covers a repeat
                            // inside one answer.
                            if(customerSelectAdapter.exists(customer.getUxid())) customerSelectAdapter.update(customer);
                            else customerSelectAdapter.add(customer);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // There is no seq check here, so a failure of any first-page request frees the guard
            // and sends a held search.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the text typed while a first-page load or search was in flight, once it has answered.
     */
    private void searchAgain() {
        // Does nothing when no edit arrived during the request. Otherwise it sets onSearch again,
        // so edits made during the new request are held in turn.
        if (searchPending) {
            searchPending = false;
            onSearch = true;
            // searchText holds the latest edit, so only the final text is sent, and an emptied box
            // falls back to the full list.
            if(!TextUtils.isEmpty(searchText)) dataSearch();
            else dataLoad();
        }
    }

    /**
     * Asks for the next page of the unfiltered list and adds it to the adapter. The current row
     * count is the offset: with 20 rows shown, last_count is sent as 20.
     */
    private void dataOlder() {
        int lastCount = customerSelectAdapter.getCount();
        // Keeps the current number without raising it. A page request therefore never drops the
        // first page it continues, but a load or search started later makes this answer be
        // ignored.
        final int seq = requestSeq;
        AsyncHttpClient myClient = new AsyncHttpClient();
        myClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", StringFunc.toStr(lastCount));

        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"owner-portal.example/owner_api_v2/customer/customer_list/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                if (seq != requestSeq) return;
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String json = jsonObject.getString("customer_list");

                    JSONArray jsonArray = new JSONArray(json);
                    // Nothing is cleared. Rows are added, or updated when their uxid is already
                    // shown, so a page fetched twice adds no duplicates.
                    if (jsonArray.length() > 0) {
                        for (int num=0; num<jsonArray.length(); num++) {
                            String customerString = jsonArray.getString(num);
                            Customer customer = new Customer(customerString);

                            if(customerSelectAdapter.exists(customer.getUxid())) customerSelectAdapter.update(customer);
                            else customerSelectAdapter.add(customer);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // Only the spinner changes. The row count stays the same, so the next downward
                // scroll asks for the same offset again.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Works like dataLoad but against the search endpoint with searchText. The text is read when
     * the call is made, so later edits need a new call.
     */
    private void dataSearch() {
        final int seq = ++requestSeq;
        AsyncHttpClient myClient = new AsyncHttpClient();
        myClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", StringFunc.toStr(0));
        params.put("search", searchText);

        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"owner-portal.example/owner_api_v2/customer/customer_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // Same rule as dataLoad: only the answer to the newest load or search reaches the
                // list.
                if (seq != requestSeq) return;
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String json = jsonObject.getString("customer_list");

                    JSONArray jsonArray = new JSONArray(json);
                    // The list is cleared only after the array has parsed, so a failed search
                    // leaves the previous rows in view.
                    customerSelectAdapter.clear();
                    if (jsonArray.length() > 0) {
                        for (int num=0; num<jsonArray.length(); num++) {
                            String customerString = jsonArray.getString(num);
                            Customer customer = new Customer(customerString);

                            if(customerSelectAdapter.exists(customer.getUxid())) customerSelectAdapter.update(customer);
                            else customerSelectAdapter.add(customer);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                searchAgain();
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Next page of the current search, offset by the rows shown; with 40 rows listed, last_count
     * is sent as 40.
     */
    private void dataSearchOlder() {
        int lastCount = customerSelectAdapter.getCount();
        final int seq = requestSeq;
        AsyncHttpClient myClient = new AsyncHttpClient();
        myClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", StringFunc.toStr(lastCount));
        params.put("search", searchText);

        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"owner-portal.example/owner_api_v2/customer/customer_search/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // Dropped if a load or search started after this page was asked for, so rows of an
                // older query never mix into new results.
                if (seq != requestSeq) return;
                progressView.setVisibility(View.GONE);

                String response = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String json = jsonObject.getString("customer_list");

                    JSONArray jsonArray = new JSONArray(json);
                    if (jsonArray.length() > 0) {
                        for (int num=0; num<jsonArray.length(); num++) {
                            String customerString = jsonArray.getString(num);
                            Customer customer = new Customer(customerString);

                            if(customerSelectAdapter.exists(customer.getUxid())) customerSelectAdapter.update(customer);
                            else customerSelectAdapter.add(customer);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                // As in dataOlder, a failed page changes nothing but the spinner.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Callback of open. onClick gets the tapped customer, and onCancel runs on a cancel or on the
     * TUTUP button.
     */
    public interface OnSelect {
        public void onClick(Customer customer);
        public void onCancel();
    }
}
