/*
 * Each subclass fixes the transaction kind, the period and the screen to open, and the endpoint
 * names are built from the first two. The search box, the keyboard search key and the scroll
 * listener all feed one load(boolean) path. Each answer is matched back to the list by a snapshot
 * of the search text and a generation counter, so only the latest request fills the rows. onSearch
 * and searchAgain, together with answered(), keep typing to one request in flight, followed by at
 * most one catch-up load. A row's sheet then leads to viewing or deleting that single transaction.
 */
package com.peldetor.id.owner.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.TransactionRecyclerAdapter;
import com.peldetor.id.owner.model.Transaction;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.widget.EditText;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The closed transactions of one kind (sell, buy, rsell, rbuy) of a day or month, as FragmentReportTransactionBuyListDay
 * lists purchases: newest first, text search, endless-scroll paging from last_count
 * (report/transaction_&lt;kind&gt;_&lt;period&gt;_load and _search), and a sheet to view or delete one. A purchase opens in
 * its viewer (transaction_uxid extra); any other kind is put on its module's screen (transaction_open), read-only.
 */
public abstract class FragmentReportTransactionList extends FragmentReportBase {
    /**
     * Second part of every endpoint name, and the switch in view(): only "buy" is opened by
     * passing an extra.
     */
    final String mKind;
    /**
     * Activity started by view(); for kinds other than buy it is started with no extras.
     */
    final Class<?> mScreen;
    /**
     * Set in onCreateView; every load, answer and delete reads or changes the rows through it.
     */
    TransactionRecyclerAdapter transactionRecyclerAdapter;
    /** While true, typing starts no request; cleared when a call has answered. */
    boolean onSearch = false;
    /** Set when the text changed while a call was pending; the list is then loaded again once it has answered. */
    boolean searchAgain = false;
    /** Bumped by each load that replaces the list; pages asked before it are dropped. */
    int mLoadGen = 0;
    /**
     * Trimmed copy of the search box, updated on every keystroke; when it is empty the plain _load
     * endpoint is used.
     */
    String searchText = "";

    /**
     * Title and period go to the base, which exposes the period as mPeriod; for example
     * ("Penjualan Harian", "sell", "day", ...) posts to report/transaction_sell_day_load.
     */
    FragmentReportTransactionList(String title, String kind, String period, Class<?> screen) {
        super(title, period);
        mKind = kind;
        mScreen = screen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = create(inflater, container, R.layout.sika_f_fragment_report_transaction_list_day);

        EditText edtSearch = (EditText) rootView.findViewById(R.id.edtSearch);
        // The keyboard's search key reloads at once without setting onSearch, so it can overlap a
        // typing-driven request; the generation check then keeps only the later answer.
        edtSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            load();
            return true;
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only records the text; the request itself is started in afterTextChanged.
                searchText = s.toString().trim();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing "ab": "a" starts a load and sets onSearch, then "b" arrives while that
                // load is pending and only sets searchAgain. The answer for "a" is dropped because
                // searchText is now "ab", and answered() loads again for "ab".
                if (!onSearch) {
                    onSearch = true;
                    load();
                } else {
                    searchAgain = true;
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Each time the listener asks for more rows, the next page is fetched from the current row
        // count; the listener's page number is not used.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                load(true);
            }
        });
        transactionRecyclerAdapter = new TransactionRecyclerAdapter(mContext, new ArrayList<Transaction>());
        recyclerView.setAdapter(transactionRecyclerAdapter);
        transactionRecyclerAdapter.setOnItemClickListener(this::option);

        // First load with empty search text, so it uses the _load endpoint starting from row zero.
        load();
        return rootView;
    }

    @Override
    void load() {
        load(false);
    }

    /** The first page (the list emptied first) or the next one; searched when there is search text. */
    private void load(final boolean more) {
        // A fresh load empties the rows first, so last_count below becomes 0. Bumping the
        // generation makes any page still in flight be dropped when it returns.
        if (!more) transactionRecyclerAdapter.clear();
        if (!more) mLoadGen++;
        final int gen = mLoadGen;
        RequestParams params = params();
        // The server pages by offset: with 20 rows shown, the next request asks for rows from 20
        // on.
        params.put("last_count", transactionRecyclerAdapter.getCount());
        // Snapshot of the text this request was made for, compared with the live field when the
        // answer arrives.
        final String text = searchText;
        boolean search = !TextUtils.isEmpty(text);
        if (search) params.put("search", text);
        post("report/transaction_" + mKind + "_" + mPeriod + (search ? "_search" : "_load"), params, json -> {
            // Drops an answer whose search text is no longer current or that was asked before the
            // last reset, so stale rows never mix into the new list.
            if (!text.equals(searchText) || gen != mLoadGen) return;
            // The list is read as text and parsed again; each element is then turned back into
            // text for the Transaction constructor.
            JSONArray list = new JSONArray(json.getString("report_transaction_list"));
            for (int i = 0; i < list.length(); i++) {
                Transaction transaction = new Transaction(list.getString(i));
                // Rows are keyed by uxid: a transaction already shown, for example one returned
                // again on an overlapping page, is updated in place rather than added twice.
                if (transactionRecyclerAdapter.exists(transaction.getUxid())) transactionRecyclerAdapter.update(transaction);
                else transactionRecyclerAdapter.add(transaction);
            }
        });
    }

    @Override
    void answered() {
        // Runs after the base's own handling; clearing onSearch lets the next keystroke start a
        // request.
        super.answered();
        onSearch = false;
        // If the text changed while the call was pending, loads once more for the current text.
        // onSearch stays set, so keystrokes during that load are queued the same way.
        if (searchAgain) {
            searchAgain = false;
            onSearch = true;
            load();
        }
    }

    private void option(final Transaction transaction) {
        new BottomSheet.Builder(getActivity()).title(transaction.getNumber())
                .sheet(R.menu.sika_sheet_report_transaction_list)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == R.id.view) view(transaction);
                        if (which == R.id.delete) delete(transaction);
                    }
                }).show();
    }

    private void view(Transaction transaction) {
        final Intent intent = new Intent(mContext, mScreen);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // A purchase opens by passing its uxid to its viewer, with no request first.
        if (mKind.equals("buy")) {
            intent.putExtra("transaction_uxid", transaction.getUxid());
            startActivity(intent);
            return;
        }
        // Other kinds first ask the kind's module to open the transaction, using empty params
        // rather than params(). The screen gets no extras and is started only when that call
        // answers.
        RequestParams params = new RequestParams();
        params.put("transaction_uxid", transaction.getUxid());
        post(mKind + "/transaction_open", params, json -> startActivity(intent));
    }

    private void delete(final Transaction transaction) {
        new Confirm(mContext).open("Ya", "Tidak", "Yakin hapus transaksi " + transaction.getNumber() + " ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                RequestParams params = new RequestParams();
                params.put("transaction_uxid", transaction.getUxid());
                // Once the server confirms, its message is shown and the row is removed locally by
                // uxid. The list is not reloaded, so the next page asks from one row fewer.
                post("transaction/transaction_delete", params, json -> {
                    Toast.makeText(mContext, json.getString("message"), Toast.LENGTH_LONG).show();
                    transactionRecyclerAdapter.delete(transaction.getUxid());
                });
            }

            @Override
            public void onNo() {
            }
        });
    }
}
