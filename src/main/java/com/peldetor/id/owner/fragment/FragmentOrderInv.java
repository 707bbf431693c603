/*
 * Shows invoice orders in a paged list fetched by HTTP POST, with a second mode that searches
 * them. dataLoad and dataSearch fetch from offset zero, replace the adapter's rows and bump
 * listGeneration. dataLoadOlder and dataSearchOlder append the next page, using the current row
 * count as the offset, and drop their reply if the generation changed meanwhile. mSearchText,
 * empty or not, picks the mode on resume, on infinite scroll and on closing the search view.
 * onResume also removes one row named by a deletion marker in preferences, and tapping a row opens
 * OrderOpenActivity for that order's uxid.
 */
package com.peldetor.id.owner.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOrderInv extends Fragment {

    /**
     * Created in onCreateView, so onResume and every request rely on the view having been built
     * first, which the fragment lifecycle ensures.
     */
    AppPreferences appPreferences;
    Context mContext;
    ImageView imageEmpty;
    SpinKitView spinKitView;
    ProgressView progressView, progressViewTop;
    OrderRecyclerAdapter orderRecyclerAdapter;
    private SearchView searchView;
    /**
     * Empty means list mode and non-empty means search mode; onQueryTextChange updates it on each
     * keystroke, so scrolling or resuming searches with typed but unsubmitted text.
     */
    String mSearchText = "";

    boolean isResumeReady = false;
    /** Bumped each time a first page or a search replaces the list. */
    int listGeneration = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and again in onCreateView; requests and toasts use it as their Context.
        mContext = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the search view is never
        // built.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A marker left under this key is handled before any reload, and when it is present no
        // reload happens on this resume.
        String order_uxid = appPreferences.getString("order_uxid_delete", "");
        if(!TextUtils.isEmpty(order_uxid)){
            // The marker is cleared only when the row is found, so a marker for an unlisted uxid
            // stays and blocks reloading on every later resume until a matching row appears.
            if(orderRecyclerAdapter.exists(order_uxid)){
                appPreferences.saveString("order_uxid_delete", "");
                orderRecyclerAdapter.delete(order_uxid);
            }
        }else if(!TextUtils.isEmpty(mSearchText)){
            // On the first resume this follows the dataLoad in onCreateView, so two first-page
            // replies may arrive; each clears and refills, so the last to land decides the rows.
            dataSearch();
        }else{
            dataLoad();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate your menu.
        inflater.inflate(R.menu.sika_menu_fragment_search, menu);
        // Retrieve the SearchView and plug it into SearchManager
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // searchView stays null until this menu is built, which the delayed collapse in
        // onCreateView checks for.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Lifts the default width cap so the expanded field can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint("Cari");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // onQueryTextChange has already copied the submitted text into mSearchText, so
                // this check is on the query itself; returning false also lets the SearchView run
                // its default submit handling.
                if(!TextUtils.isEmpty(mSearchText)){
                    dataSearch();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text by hand only switches the mode flag; the shown rows stay until
                // the next load.
                mSearchText = newText;
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing returns to list mode and reloads the first page; a search reply still in
                // flight is then discarded by the check in dataSearch.
                mSearchText = "";
                dataLoad();
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returning true marks the search item's tap as handled here, so it is not passed on
        // further.
        if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();
        appPreferences = new AppPreferences(mContext);
        AppMessageSender appMessageSender = new AppMessageSender(mContext);
        appMessageSender.setActionBarTitle("Order Invoice");
        View view = inflater.inflate(R.layout.sika_f_fragment_order, container, false);
        // Forces the inflated root to fill its parent whatever params the layout gave it.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imageEmpty = (ImageView) view.findViewById(R.id.imageEmpty);
        spinKitView = (SpinKitView) view.findViewById(R.id.spinKitView);
        progressView = (ProgressView) view.findViewById(R.id.progressView);
        progressViewTop = (ProgressView) view.findViewById(R.id.progressViewTop);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The page argument is not used; each load method reads the offset from the adapter's row
        // count itself.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if(!TextUtils.isEmpty(mSearchText)){
                    dataSearchOlder();
                }else{
                    dataLoadOlder();
                }
            }
        });

        // The adapter starts with no rows, and all later changes go through its clear, add, update
        // and delete.
        List<Order> orderList = new ArrayList<>();
        orderRecyclerAdapter = new OrderRecyclerAdapter(mContext, orderList);
        recyclerView.setAdapter(orderRecyclerAdapter);
        orderRecyclerAdapter.setOnItemClickListener(new OrderRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Order order) {
                Intent intent = new Intent(mContext, OrderOpenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Only the uxid is passed on; any deletion comes back through the preference
                // marker read in onResume.
                intent.putExtra("order_uxid", order.getUxid());
                startActivity(intent);
            }
        });
        dataLoad();

        // Collapse the search view once the menu has been created
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the menu has not been created within the 100 ms delay, nothing is collapsed
                // and there is no retry.
                if(searchView != null){
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }
            }
        }, 100);

        return view;
    }

    private void dataLoad(){
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        // A fresh client per request, but with a persistent cookie store, so cookies kept from
        // earlier requests are sent again.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(myCookieStore);

        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count", 0);
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"shop.example/owner_api_v2/order/order_inv_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // On an empty list the layout's spinKitView is the indicator, and the thin
                // progressView is shown only when rows already exist.
                if(orderRecyclerAdapter.getCount() > 0){
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onRetry(int retryNo) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isResumeReady = true;
                spinKitView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
                String responseString = new String(responseBody);
                // If the body is not the expected JSON, the list and imageEmpty keep their
                // previous state.
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String contentData = jsonObject.getString("order_list");
                    JSONArray contentDataArray = new JSONArray(contentData);
                    // Clearing and bumping happen only after order_list parsed, so a malformed
                    // reply keeps the old rows.
                    orderRecyclerAdapter.clear();
                    // Example: 20 rows shown at generation 3, dataLoadOlder sends last_count 20; a
                    // reload meanwhile makes it 4, so that older reply is dropped rather than
                    // appended after fresh rows.
                    listGeneration++;
                    if(contentDataArray.length() > 0){
                        for(int i = 0; i < contentDataArray.length(); i++){
                            String contentDataItem = contentDataArray.getString(i);
                            Order orderItem = new Order(contentDataItem);
                            // After the clear, this only matches a uxid repeated within the same
                            // reply, which then updates the earlier row instead of adding a
                            // second.
                            if(orderRecyclerAdapter.exists(orderItem.getUxid())){
                                orderRecyclerAdapter.update(orderItem);
                            }else{
                                orderRecyclerAdapter.add(orderItem);
                            }
                        }
                        imageEmpty.setVisibility(View.GONE);
                    }else{
                        imageEmpty.setVisibility(View.VISIBLE);
                    }
                    // The raw reply is stored only after a successful parse; nothing in this
                    // fragment reads it back.
                    appPreferences.saveString("order_inv", responseString);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On network failure the rows and imageEmpty are left as they were, and no message
                // is shown.
                isResumeReady = true;
                spinKitView.setVisibility(View.GONE);
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private void dataLoadOlder(){
        // The offset is the number of rows held now; with 40 rows the request sends last_count 40.
        final int lastItemPosition = orderRecyclerAdapter.getCount();
        final int generation = listGeneration;
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(myCookieStore);

        RequestParams requestParams = new RequestParams();
        // The server is expected to skip last_count rows; if it shifted in between, repeated uxids
        // are updated in place rather than duplicated.
        requestParams.put("last_count", lastItemPosition);
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"shop.example/owner_api_v2/order/order_inv_list/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String responseString = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String contentData = jsonObject.getString("order_list");
                    JSONArray contentDataArray = new JSONArray(contentData);
                    // An empty page adds nothing and sets no end flag, so the scroll listener may
                    // ask again later.
                    if(contentDataArray.length() > 0 && generation == listGeneration){
                        for(int i = 0; i < contentDataArray.length(); i++){
                            String contentDataItem = contentDataArray.getString(i);
                            Order orderItem = new Order(contentDataItem);
                            if(orderRecyclerAdapter.exists(orderItem.getUxid())){
                                orderRecyclerAdapter.update(orderItem);
                            }else{
                                orderRecyclerAdapter.add(orderItem);
                            }
                        }
                    }
                } catch (JSONException ignored) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    private void dataSearch(){
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(myCookieStore);

        RequestParams requestParams = new RequestParams();
        // The query is taken at send time, so typing after this point does not change what the
        // reply holds.
        requestParams.put("search", mSearchText);
        requestParams.put("last_count", 0);
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"shop.example/owner_api_v2/order/order_inv_search/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Search uses the top indicator, while page loads for both modes use progressView.
                progressViewTop.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressViewTop.setVisibility(View.GONE);
                // A reply that arrives after the search was closed belongs to no shown mode.
                if(TextUtils.isEmpty(mSearchText)){
                    return;
                }
                // Unlike dataLoad, the clear and bump come before parsing, so a reply that fails
                // to parse leaves the list empty with imageEmpty unchanged.
                orderRecyclerAdapter.clear();
                listGeneration++;
                String responseString = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String contentData = jsonObject.getString("order_list");
                    JSONArray contentDataArray = new JSONArray(contentData);
                    // A search with no matches shows imageEmpty over the emptied list.
                    if(contentDataArray.length() > 0){
                        for(int i = 0; i < contentDataArray.length(); i++){
                            String contentDataItem = contentDataArray.getString(i);
                            Order orderItem = new Order(contentDataItem);
                            if(orderRecyclerAdapter.exists(orderItem.getUxid())){
                                orderRecyclerAdapter.update(orderItem);
                            }else{
                                orderRecyclerAdapter.add(orderItem);
                            }
                        }
                        imageEmpty.setVisibility(View.GONE);
                    }else{
                        imageEmpty.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressViewTop.setVisibility(View.GONE);
            }
        });
    }

    private void dataSearchOlder(){
        final int lastItemPosition = orderRecyclerAdapter.getCount();
        // Same paging as dataLoadOlder but against the search endpoint; the generation captured
        // here lets a new search or a list reload void this reply.
        final int generation = listGeneration;
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        asyncHttpClient.setCookieStore(myCookieStore);

        RequestParams requestParams = new RequestParams();
        requestParams.put("search", mSearchText);
        // Example: the search shows 15 rows, so this sends the current query with last_count 15.
        requestParams.put("last_count", lastItemPosition);
        asyncHttpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"shop.example/owner_api_v2/order/order_inv_search/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onRetry(int retryNo) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String responseString = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    String contentData = jsonObject.getString("order_list");
                    JSONArray contentDataArray = new JSONArray(contentData);
                    // An empty page or a changed generation leaves the rows alone; a page is not
                    // checked against mSearchText, so only the generation guards it.
                    if(contentDataArray.length() > 0 && generation == listGeneration){
                        for(int i = 0; i < contentDataArray.length(); i++){
                            String contentDataItem = contentDataArray.getString(i);
                            Order orderItem = new Order(contentDataItem);
                            if(orderRecyclerAdapter.exists(orderItem.getUxid())){
                                orderRecyclerAdapter.update(orderItem);
                            }else{
                                orderRecyclerAdapter.add(orderItem);
                            }
                        }
                    }
                } catch (JSONException ignored) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed page keeps the rows, and the next scroll may request the same offset
                // again.
                progressView.setVisibility(View.GONE);
            }
        });
    }

}
