/*
 * Shows a scrollable list of the purchase transactions for one chosen day, loaded from a remote
 * report endpoint. The date button, the search field and the list's scroll listener all call four
 * request methods: reportLoad or reportSearch clear the list and fetch the first page, and
 * reportLoadOlder or reportSearchOlder append further pages. The choice between plain and search
 * requests always depends on whether the trimmed search text is empty. The flags onSearch and
 * searchPending and the counter requestSeq are shared by these methods so that only the newest
 * first-page reply fills the list. Tapping a row opens a bottom sheet that can delete the
 * transaction after confirmation or open its detail screen.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.BuyViewActivity;
import com.peldetor.id.owner.adapter.TransactionRecyclerAdapter;
import com.peldetor.id.owner.model.Transaction;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.TimeFunc;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentReportTransactionBuyListDay extends Fragment {
    /**
     * Set in onCreate and again in onCreateView; used as the context for every toast, dialog,
     * cookie store and request.
     */
    Context mContext;
    /**
     * Built in onCreateView; the request methods read the host prefix from a fresh AppPreferences
     * instead.
     */
    AppPreferences appPreferences;

    ProgressView progressView;
    /**
     * Holds the rows shown; every reply is merged into it by uxid, and deletes remove rows from it
     * by uxid.
     */
    TransactionRecyclerAdapter transactionRecyclerAdapter;

    /**
     * Timestamp of the day being listed, starting at the current time; every request derives its
     * day, month and year parameters from it.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * These only seed the date picker's initial selection; the click handler refreshes them from
     * mTimestamp before each opening.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    /**
     * True while a first-page request started by the text watcher or by searchAgain has not yet
     * answered; cleared by that request's reply or failure.
     */
    boolean onSearch = false;
    /** Set when the text changes while such a request is pending; searchAgain then sends it. */
    boolean searchPending = false;
    /**
     * Trimmed text of the search field, updated on every change; empty means plain load requests,
     * anything else means search requests.
     */
    String searchText = "";

    /**
     * Number of the latest first-page request. Replies to earlier requests are ignored.
     */
    int requestSeq = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment take part in the options menu, whose selections onOptionsItemSelected
        // receives.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so any menu selection reaching this fragment is reported as
        // handled without doing anything.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read again here as well as in onCreate, so the context is set before any listener below
        // can use it.
        mContext = this.getActivity();
        appPreferences = new AppPreferences(mContext);

        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.setActionBarTitle("Pembelian Harian");

        // The root is forced to fill its parent in both directions, whatever the inflated layout
        // declares.
        View rootView = inflater.inflate(R.layout.sika_f_fragment_report_transaction_list_day, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressView = (ProgressView) rootView.findViewById(R.id.progressView);

        final Button buttonCalendar = (Button) rootView.findViewById(R.id.buttonCalendar);
        // The button shows the selected date, starting with today.
        buttonCalendar.setText(TimeFunc.getDate(mTimestamp));
        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh the picker's starting fields from the current selection, so it opens on
                // the day already shown rather than on the previous one.
                mDay = TimeFunc.getDayInt(mTimestamp);
                mMonth = TimeFunc.getMonthIdx(mTimestamp);
                mYear = TimeFunc.getYearInt(mTimestamp);
                MyDatePicker myDatePicker = new MyDatePicker(mContext);
                myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                    @Override
                    public void onDate(int d, int m, int y) {

                    }

                    @Override
                    public void onTimestamp(int timestamp) {
                        // Store the new day, update the label, then reload the first page;
                        // reportLoad runs even while a search text is set.
                        mTimestamp = timestamp;
                        buttonCalendar.setText(TimeFunc.getDate(mTimestamp));
                        reportLoad();
                    }
                });
            }
        });

        EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing the keyboard's search key sends a request at once, without checking or
                // setting onSearch; any other action returns false so the field handles it as
                // usual.
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if(TextUtils.isEmpty(searchText)) {
                        reportLoad();
                    } else {
                        reportSearch();
                    }
                    return true;
                }
                return false;
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updated on every keystroke, so whichever request runs next sends the latest
                // trimmed text.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text typed while a request is pending sends nothing at once. searchText still
                // follows the field, and searchAgain sends the latest text after the response.
                if(!onSearch) {
                    // Marks a request as outstanding so keystrokes before its reply only set
                    // searchPending.
                    onSearch = true;
                    if (TextUtils.isEmpty(searchText)) {
                        reportLoad();
                    } else {
                        reportSearch();
                    }
                } else {
                    // Example: typing "a" then "b" quickly sends a search for "a"; "b" only sets
                    // this flag, and once "a" answers searchAgain searches for "ab".
                    searchPending = true;
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Further pages follow the same plain-or-search choice as the first page, using the
        // current searchText.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(TextUtils.isEmpty(searchText)) {
                    reportLoadOlder();
                } else {
                    reportSearchOlder();
                }
            }
        });
        // Starts empty; the reportLoad call at the end of this method fills it.
        transactionRecyclerAdapter = new TransactionRecyclerAdapter(mContext, new ArrayList<Transaction>());
        recyclerView.setAdapter(transactionRecyclerAdapter);
        // A tap opens the options sheet for that row.
        transactionRecyclerAdapter.setOnItemClickListener(new TransactionRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Transaction transaction) {
                option(transaction);
            }
        });

        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab_location);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // First load for today, made before the view is returned.
        reportLoad();

        return rootView;
    }

    /**
     * Clears the list and fetches the first page for the selected day, taking a new sequence
     * number so replies to older first-page requests are dropped.
     */
    private void reportLoad() {
        final String day = TimeFunc.getDay(mTimestamp);
        final String month = TimeFunc.getMonth(mTimestamp);
        final String year = TimeFunc.getYear(mTimestamp);

        // Clearing comes first so lastCount is read from the emptied list.
        transactionRecyclerAdapter.clear();
        // Read after clear, so this request asks from the start of the day's list.
        int lastCount = transactionRecyclerAdapter.getCount();
        // Incremented before sending; replies from any earlier load or search, including paging
        // replies, no longer match and are dropped.
        final int seq = ++requestSeq;


        AsyncHttpClient client = new AsyncHttpClient();
        // Cookies are kept in a persistent store, so session cookies are sent with each request.
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams rp = new RequestParams();
        rp.put("day", day);
        rp.put("month", month);
        rp.put("year", year);
        rp.put("last_count", lastCount);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/transaction_buy_day_load/", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A reply to an older request returns here, before touching the list or the flags,
                // leaving them to the newer request.
                if(seq != requestSeq) return;
                // Cleared before any parsing, so later keystrokes may send their own request
                // again.
                onSearch = false;
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                JSONObject json;
                try {
                    json = new JSONObject(response);

                    // The list arrives as a string field and is parsed as a JSON array in a second
                    // step; each element is passed to Transaction as a string, and an empty array
                    // leaves the list empty.
                    String reportTransactionListStr = json.getString("report_transaction_list");
                    JSONArray reportTransactionListJSONArray = new JSONArray(reportTransactionListStr);
                    if(reportTransactionListJSONArray.length() > 0) {
                        for(int i=0; i < reportTransactionListJSONArray.length(); i++) {
                            String reportTransactionStr = reportTransactionListJSONArray.getString(i);
                            Transaction transaction = new Transaction(reportTransactionStr);
                            // A row whose uxid is already listed is replaced in place, so repeated
                            // entries in a reply never show twice.
                            if(transactionRecyclerAdapter.exists(transaction.getUxid())) transactionRecyclerAdapter.update(transaction);
                            else transactionRecyclerAdapter.add(transaction);
                        }
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks report_transaction_list is reported as a
                    // connection failure; rows added before the bad element stay.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
                // Called after parsing, whether it succeeded or not, so text typed during this
                // request is still sent.
                searchAgain();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Unlike the success path, this does not compare seq with requestSeq; it still
                // clears the flag and sends any pending text.
                onSearch = false;
                progressView.setVisibility(View.GONE);
                searchAgain();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Sends the text typed while a first-page load or search was pending, once it has answered.
     */
    private void searchAgain() {
        // Each call sends at most one request and sets onSearch again, so text typed during that
        // request waits for its reply in turn.
        if(searchPending) {
            searchPending = false;
            onSearch = true;
            if (TextUtils.isEmpty(searchText)) {
                reportLoad();
            } else {
                reportSearch();
            }
        }
    }

    /**
     * Appends the next page of the day's plain list when the user scrolls near the end, without
     * clearing the list.
     */
    private void reportLoadOlder() {
        final String day = TimeFunc.getDay(mTimestamp);
        final String month = TimeFunc.getMonth(mTimestamp);
        final String year = TimeFunc.getYear(mTimestamp);

        // The number of rows already shown is sent as last_count, so a list of 20 rows asks for
        // entries after those 20.
        int lastCount = transactionRecyclerAdapter.getCount();
        // Reuses the current number without incrementing, so paging never cancels a first-page
        // request, but a new load or search started before this reply arrives makes it stale.
        final int seq = requestSeq;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams rp = new RequestParams();
        rp.put("day", day);
        rp.put("month", month);
        rp.put("year", year);
        rp.put("last_count", lastCount);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/transaction_buy_day_load/", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Stale pages are dropped so rows for an old day or old search text are never
                // appended to a newer list.
                if(seq != requestSeq) return;
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                JSONObject json;
                try {
                    json = new JSONObject(response);

                    String reportTransactionListStr = json.getString("report_transaction_list");
                    JSONArray reportTransactionListJSONArray = new JSONArray(reportTransactionListStr);
                    if(reportTransactionListJSONArray.length() > 0) {
                        for(int i=0; i < reportTransactionListJSONArray.length(); i++) {
                            String reportTransactionStr = reportTransactionListJSONArray.getString(i);
                            Transaction transaction = new Transaction(reportTransactionStr);
                            if(transactionRecyclerAdapter.exists(transaction.getUxid())) transactionRecyclerAdapter.update(transaction);
                            else transactionRecyclerAdapter.add(transaction);
                        }
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Clears the list and fetches the first page of transactions for the selected day that match
     * searchText, sent as the search parameter.
     */
    private void reportSearch() {
        final String day = TimeFunc.getDay(mTimestamp);
        final String month = TimeFunc.getMonth(mTimestamp);
        final String year = TimeFunc.getYear(mTimestamp);

        transactionRecyclerAdapter.clear();
        int lastCount = transactionRecyclerAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams rp = new RequestParams();
        rp.put("day", day);
        rp.put("month", month);
        rp.put("year", year);
        rp.put("last_count", lastCount);
        rp.put("search", searchText);
        // Taken after building the parameters but before sending; like reportLoad, this makes
        // replies to any earlier request stale.
        final int seq = ++requestSeq;

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/transaction_buy_day_search/", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Same gate as reportLoad: only the newest first-page request fills the list and
                // clears onSearch.
                if(seq != requestSeq) return;
                onSearch = false;
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                JSONObject json;
                try {
                    json = new JSONObject(response);

                    String reportTransactionListStr = json.getString("report_transaction_list");
                    JSONArray reportTransactionListJSONArray = new JSONArray(reportTransactionListStr);
                    if(reportTransactionListJSONArray.length() > 0) {
                        for(int i=0; i < reportTransactionListJSONArray.length(); i++) {
                            String reportTransactionStr = reportTransactionListJSONArray.getString(i);
                            Transaction transaction = new Transaction(reportTransactionStr);
                            if(transactionRecyclerAdapter.exists(transaction.getUxid())) transactionRecyclerAdapter.update(transaction);
                            else transactionRecyclerAdapter.add(transaction);
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
                searchAgain();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onSearch = false;
                progressView.setVisibility(View.GONE);
                searchAgain();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Appends the next page of search results for the selected day, sending the rows already shown
     * as last_count.
     */
    private void reportSearchOlder() {
        final String day = TimeFunc.getDay(mTimestamp);
        final String month = TimeFunc.getMonth(mTimestamp);
        final String year = TimeFunc.getYear(mTimestamp);

        int lastCount = transactionRecyclerAdapter.getCount();
        // Shares the current number, so a new load or search started meanwhile makes this page's
        // reply stale.
        final int seq = requestSeq;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams rp = new RequestParams();
        rp.put("day", day);
        rp.put("month", month);
        rp.put("year", year);
        rp.put("last_count", lastCount);
        // Sends the current text; if it changed without a new first-page request yet, the page
        // follows the newer text.
        rp.put("search", searchText);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/transaction_buy_day_search/", rp, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(seq != requestSeq) return;
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                JSONObject json;
                try {
                    json = new JSONObject(response);

                    String reportTransactionListStr = json.getString("report_transaction_list");
                    JSONArray reportTransactionListJSONArray = new JSONArray(reportTransactionListStr);
                    if(reportTransactionListJSONArray.length() > 0) {
                        for(int i=0; i < reportTransactionListJSONArray.length(); i++) {
                            String reportTransactionStr = reportTransactionListJSONArray.getString(i);
                            Transaction transaction = new Transaction(reportTransactionStr);
                            if(transactionRecyclerAdapter.exists(transaction.getUxid())) transactionRecyclerAdapter.update(transaction);
                            else transactionRecyclerAdapter.add(transaction);
                        }
                    }
                } catch (JSONException e) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }

    /**
     * Asks for confirmation, then posts the transaction's uxid to the delete endpoint; the row is
     * removed from the list only when the server answers with status OK.
     */
    private void transactionDelete(final Transaction transaction) {
        new Confirm(mContext).open("Ya", "Tidak", "Yakin hapus transaksi " + transaction.getNumber() + " ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                AsyncHttpClient client = new AsyncHttpClient();
                client.setCookieStore(new PersistentCookieStore(mContext));
                RequestParams rp = new RequestParams();
                rp.put("transaction_uxid", transaction.getUxid());

                client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/transaction/transaction_delete/", rp, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        progressView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        progressView.setVisibility(View.GONE);
                        String response = new String(responseBody);
                        JSONObject json;
                        try {
                            json = new JSONObject(response);
                            try {
                                // The message field is optional: when present it is shown as a
                                // toast, and its absence is ignored.
                                String message = json.getString("message");
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            } catch (JSONException e) {}
                            // A missing status, or a body that is not JSON, falls to the outer
                            // catch and shows the connection failure toast.
                            String status = json.getString("status");
                            if(status.equals("OK")) {
                                // Removed by uxid, so the row goes even if the list was reordered
                                // or reloaded while the request was pending.
                                transactionRecyclerAdapter.delete(transaction.getUxid());
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onRetry(int retryNo) {

                    }
                });

            }

            @Override
            public void onNo() {}
        });
    }

    /**
     * Opens a bottom sheet titled with the transaction number whose items are defined in the
     * sika_sheet_report_transaction_list menu resource.
     */
    private void option(final Transaction transaction) {

        FragmentActivity activity = getActivity();
        new BottomSheet.Builder(activity).title(transaction.getNumber())
                .sheet(R.menu.sika_sheet_report_transaction_list)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The clicked item's menu id selects the action; any other id does
                        // nothing.
                        switch (which) {
                            case R.id.delete:
                                transactionDelete(transaction);
                                break;
                            case R.id.view:
                                Intent intent = new Intent(mContext, BuyViewActivity.class);
                                // Opens the detail screen without a transition animation.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // The detail screen receives only the uxid under the
                                // transaction_uxid key, not the Transaction object.
                                intent.putExtra("transaction_uxid", transaction.getUxid());
                                startActivity(intent);
                                break;
                        }
                    }
                }).show();

    }

}
