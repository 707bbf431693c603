/*
 * Base screen for the order lists: a subclass fixes the title and the endpoint's middle part. load
 * posts last_count, which is 0 or the number of rows held, and adds the search text when there is
 * one; it then merges the returned order_list into the adapter by uxid. onCreateView builds the
 * views and the adapter but loads nothing. onResume loads the first page, or only removes the row
 * named in the order_uxid_delete preference when this list holds it. Scrolling asks for older
 * pages until a short answer sets mEnd, and submitting or closing the search reloads from the
 * first page.
 */
package com.peldetor.id.owner.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.OrderOpenActivity;
import com.peldetor.id.owner.adapter.OrderRecyclerAdapter;
import com.peldetor.id.owner.model.Order;
import com.peldetor.id.owner.utils.EndlessRecyclerViewScrollListener;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.github.ybq.android.spinkit.SpinKitView;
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
 * FragmentOrderInv's screen for the other order lists: the orders of order_&lt;list&gt;_list (or _search with the
 * toolbar's search text), 20 at a time by last_count as the list scrolls to its end; a tap opens the order, and every
 * return to the screen reloads it, since the order may have moved to another list.
 */
public abstract class FragmentOrderList extends Fragment {

    final String mTitle, mList;
    Context mContext;
    AppPreferences appPreferences;
    ImageView imageEmpty;
    SpinKitView spinKitView;
    ProgressView progressView, progressViewTop;
    OrderRecyclerAdapter orderRecyclerAdapter;
    SearchView searchView;
    /**
     * Updated on every keystroke; load reads it at call time to choose the search or list
     * endpoint, so pages fetched on scroll keep the current search.
     */
    String mSearchText = "";
    /** Set when an answer held less than a page (the server's 20 rows): there is nothing older to ask for. */
    boolean mEnd = false;

    /** list: the endpoint's middle part, e.g. "in" for order_in_list and order_in_search. */
    FragmentOrderList(String title, String list) {
        mTitle = title;
        mList = list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every order list has the search menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        // onResume runs after onCreateView, so appPreferences and the adapter are already set when
        // this reads them.
        super.onResume();
        // An order deleted on its screen leaves only its row, without a reload.
        String order_uxid = appPreferences.getString("order_uxid_delete", "");
        // The preference is cleared only when this list holds that order; otherwise it stays set
        // and the list reloads from the first page.
        if (!TextUtils.isEmpty(order_uxid) && orderRecyclerAdapter.exists(order_uxid)) {
            appPreferences.saveString("order_uxid_delete", "");
            orderRecyclerAdapter.delete(order_uxid);
        } else {
            load(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sika_menu_fragment_search, menu);
        // The searchable info comes from the hosting activity's component, so this needs the
        // fragment to be attached.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Lets the expanded search box use the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Cari");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // mSearchText already holds the typed query from onQueryTextChange, so a blank
                // submit does not reload; returning false leaves SearchView's default handling in
                // place.
                if (!TextUtils.isEmpty(mSearchText)) load(false);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never reloads; a text emptied without closing switches the next
                // load, even a scroll page, back to the list endpoint.
                mSearchText = newText;
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search drops the text and reloads the unfiltered first page.
                mSearchText = "";
                load(false);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the search item's own selection; every other item goes to the default handling.
        return item.getItemId() == R.id.action_search || super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        new AppMessageSender(mContext).setActionBarTitle(mTitle);
        View view = inflater.inflate(R.layout.sika_f_fragment_order, container, false);

        imageEmpty = view.findViewById(R.id.imageEmpty);
        spinKitView = view.findViewById(R.id.spinKitView);
        progressView = view.findViewById(R.id.progressView);
        progressViewTop = view.findViewById(R.id.progressViewTop);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // mEnd is recomputed on every answer, so a new first page of 20 rows lets
                // scrolling fetch older ones again.
                if (!mEnd) load(true);
            }
        });
        orderRecyclerAdapter = new OrderRecyclerAdapter(mContext, new ArrayList<Order>());
        recyclerView.setAdapter(orderRecyclerAdapter);
        orderRecyclerAdapter.setOnItemClickListener(new OrderRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Order order) {
                Intent intent = new Intent(mContext, OrderOpenActivity.class);
                // The order screen opens without a transition animation and finds the order by the
                // uxid extra alone.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("order_uxid", order.getUxid());
                startActivity(intent);
            }
        });
        return view;
    }

    /** The first page (replacing the rows) or, when older, the page after the rows held; searched when there is a search text. */
    void load(final boolean older) {
        // Decided at call time and captured as final, so onStart and onSuccess see the same value
        // as the request.
        final boolean search = !TextUtils.isEmpty(mSearchText);
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        if (search) requestParams.put("search", mSearchText);
        // For example, with 40 rows held an older page asks for last_count 40, and the first page
        // asks for 0.
        requestParams.put("last_count", older ? orderRecyclerAdapter.getCount() : 0);
        // With mList "in", a search posts to order_in_search/ and a plain load posts to
        // order_in_list/.
        asyncHttpClient.post(appPreferences.getString("protocolHost", "https://") + "shop.example/owner_api_v2/order/order_" + mList
                + (search ? "_search/" : "_list/"), requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // A first-page search shows the top bar. An older page, or a reload over rows
                // already shown, shows the bottom bar. A first load into an empty list shows
                // neither bar.
                if (search && !older) progressViewTop.setVisibility(View.VISIBLE);
                else if (older || orderRecyclerAdapter.getCount() > 0) progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                hide();
                try {
                    JSONArray list = new JSONArray(new JSONObject(new String(responseBody)).getString("order_list"));
                    // For example, an answer of 20 rows keeps scrolling open, while 7 rows sets
                    // mEnd and stops further older-page requests.
                    mEnd = list.length() < 20;
                    // Only a first-page answer clears the rows and decides the empty image; older
                    // pages just append.
                    if (!older) {
                        orderRecyclerAdapter.clear();
                        imageEmpty.setVisibility(list.length() > 0 ? View.GONE : View.VISIBLE);
                    }
                    for (int i = 0; i < list.length(); i++) {
                        Order order = new Order(list.getString(i));
                        // An order already held under the same uxid is replaced rather than added
                        // twice, e.g. when it moves up between two page requests.
                        if (orderRecyclerAdapter.exists(order.getUxid())) orderRecyclerAdapter.update(order);
                        else orderRecyclerAdapter.add(order);
                    }
                } catch (JSONException ignored) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only hides the indicators; the rows and mEnd stay as they were.
                hide();
            }
        });
    }

    /**
     * Hides all three indicators whichever one onStart showed, including spinKitView, which is
     * hidden after the first answer of any kind.
     */
    private void hide() {
        spinKitView.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        progressViewTop.setVisibility(View.GONE);
    }
}
