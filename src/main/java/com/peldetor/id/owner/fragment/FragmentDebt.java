/*
 * Shows a paged list of debt rows fetched by posting last_count to the pending module's list
 * action, which the constructor fixes. onCreateView builds the list and calls debtLoad, which asks
 * for offset 0 and so replaces the rows. Scrolling asks for the next offset, which is the number
 * of rows the adapter holds. A row whose uxid is already shown is updated in place rather than
 * added again. The add form from the menu and the payment form from an unpaid row are both handed
 * debtLoad as their callback, which reloads from the first page.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.DebtRecyclerAdapter;
import com.peldetor.id.owner.controller.DebtForm;
import com.peldetor.id.owner.controller.PaymentDebtForm;
import com.peldetor.id.owner.model.Debt;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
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
 * Lists general debts (Hutang Umum), newest first and paged on scroll, from the pending module. A tap on an unpaid
 * row opens PaymentDebtForm. The receivable and the unpaid sales and purchases lists are the same screen on another
 * list endpoint (see their subclasses).
 */
public class FragmentDebt extends Fragment {

    /**
     * Set in onCreate and again in onCreateView from getActivity; every request, form and toast
     * below uses it.
     */
    Context mContext;
    ProgressView progressView;
    ImageView imageEmpty;
    DebtRecyclerAdapter debtRecyclerAdapter;
    /** The pending module's list action, the title and whether the menu offers adding an entry. */
    final String mList, mTitle;
    final boolean mAdd;

    /**
     * The default entry gives the general debt list with adding allowed; the subclasses call the
     * other constructor with their own list action and false.
     */
    public FragmentDebt() {
        this("debt_list", "Hutang Umum", true);
    }

    /**
     * Package-private, so only classes in this package, such as the pending sales and purchase
     * lists, can choose another endpoint, title and menu setting.
     */
    FragmentDebt(String list, String title, boolean add) {
        mList = list;
        mTitle = title;
        mAdd = add;
    }

    /** Opens the form that adds one entry to this list. */
    void add() {
        // DebtForm gets debtLoad as its callback, which requests offset 0 and so replaces every
        // row shown.
        new DebtForm(mContext).open(this::debtLoad);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Only lists built with add true get an options menu; with false, onCreateOptionsMenu is
        // never called and the add item never appears.
        setHasOptionsMenu(mAdd);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reuses the cashbox menu; of its items, only menu_add is acted on below.
        inflater.inflate(R.menu.sika_menu_fragment_cashbox, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_add) add();
        // Returns true for every item, so no selection is passed on to the activity, even one that
        // is not menu_add.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Read again here so the title broadcast and the views below have the current activity.
        mContext = getActivity();
        new AppMessageSender(mContext).setActionBarTitle(mTitle);

        View view = inflater.inflate(R.layout.sika_f_fragment_debt, container, false);
        progressView = view.findViewById(R.id.progressView);
        imageEmpty = view.findViewById(R.id.imageEmpty);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The offset is the count of rows held, e.g. 20 rows shown asks for last_count 20;
                // the listener's own page and total arguments are not used for it.
                debtList(debtRecyclerAdapter.getCount());
            }
        });
        // Created after the scroll listener is attached, which is fine because the listener reads
        // the field only when a scroll happens.
        debtRecyclerAdapter = new DebtRecyclerAdapter(mContext, new ArrayList<Debt>());
        recyclerView.setAdapter(debtRecyclerAdapter);
        debtRecyclerAdapter.setOnItemClickListener(new DebtRecyclerAdapter.OnMyItemClickListener() {
            @Override
            public void onItemClick(Debt debt) {
                // Only rows whose status is exactly UNPAID open the payment form; taps on any
                // other row do nothing.
                if (debt.getPaymentStatus().equals("UNPAID")) new PaymentDebtForm(mContext).open(debt, FragmentDebt.this::debtLoad);
            }
        });

        // Loads the first page each time the view is built.
        debtLoad();
        return view;
    }

    void debtLoad() {
        debtList(0);
    }

    /** Posts for the page from lastCount on; the first page (0) replaces the rows shown. */
    private void debtList(final int lastCount) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        // The persistent cookie store sends the cookies kept from earlier requests, such as a
        // login session, with this one.
        asyncHttpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("last_count", lastCount);
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")
                + "owner.example/owner_api_v2/pending/" + mList + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                progressView.setVisibility(View.GONE);
                try {
                    // Expects an object whose debt_list field holds the array; each element is
                    // passed to Debt as its JSON text.
                    JSONArray debtList = new JSONArray(new JSONObject(new String(bytes)).getString("debt_list"));
                    // The rows are cleared only after the answer has parsed, so a malformed reply
                    // keeps the old rows on screen.
                    if (lastCount == 0) debtRecyclerAdapter.clear();
                    for (int i = 0; i < debtList.length(); i++) {
                        Debt debt = new Debt(debtList.getString(i));
                        // A row already held under the same uxid is replaced, so overlapping pages
                        // never show an entry twice.
                        if (debtRecyclerAdapter.exists(debt.getUxid())) debtRecyclerAdapter.update(debt);
                        else debtRecyclerAdapter.add(debt);
                    }
                    // The empty image follows the adapter's total, not this page, so an empty
                    // later page still leaves earlier rows showing.
                    imageEmpty.setVisibility(debtRecyclerAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                } catch (JSONException e) {
                    // A reply that cannot be parsed leaves the rows as they were, updates the
                    // empty image and shows the connection toast.
                    imageEmpty.setVisibility(debtRecyclerAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                // A failed request only hides the progress view; the rows and the empty image stay
                // as they were.
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
